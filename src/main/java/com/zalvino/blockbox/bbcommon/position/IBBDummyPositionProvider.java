package com.zalvino.blockbox.bbcommon.position;

/**
 * Manager controlling the acquisition of dummy positions from an implementer of this interface.
 */
public interface IBBDummyPositionProvider {
	
	/**
	 * Adds a {@link IBBDummyPositionProviderListener} to receive dummy position updates.<br>
	 * 
	 * @param dummyPositionProviderListener A listener implementing {@link IBBDummyPositionProviderListener}. 
	 */
	public void addDummyPositionProviderListener(IBBDummyPositionProviderListener dummyPositionProviderListener);
	
	/**
	 * Removes a previously added {@link IBBDummyPositionProviderListener} from the receiving dummy position updates.<br>
	 * 
	 * @param dummyPositionProviderListener A listener implementing {@link IBBDummyPositionProviderListener}. 
	 */
	public void removeDummyPositionProviderListener(IBBDummyPositionProviderListener dummyPositionProviderListener);
}
