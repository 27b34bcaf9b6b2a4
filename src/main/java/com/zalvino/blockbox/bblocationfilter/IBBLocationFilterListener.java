package com.zalvino.blockbox.bblocationfilter;

/***
 * 
 * public interface IBBLocationFilterListener
 * interface to be implemented to receive location filter updates
 * 
 */
public interface IBBLocationFilterListener {

	/***
	 * 
	 * public void onLocationFilterStatusChanged(BBLocationFilter, int)
	 * method called by the location filter whenever the status changed 
	 *  
	 *  
	 * @param locationFilter the location filter that called this method
	 * @param locationFilterStatus the updated filter status
	 * 
	 */
	public void onLocationFilterStatusChanged(BBLocationFilter locationFilter, int locationFilterStatus);
}
