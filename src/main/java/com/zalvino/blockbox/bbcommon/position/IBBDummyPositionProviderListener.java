package com.zalvino.blockbox.bbcommon.position;

/**
 * The interface to be implemented in order to be notified for new {@link BBPosition} acquired.
 */
public interface IBBDummyPositionProviderListener {
	/**
	 * Called when the {@link IBBDummyPositionProvider} has a new position.
	 * 
	 * @param position The actual position acquired.
	 */
	public void onDummyPositionChanged(BBPosition position);
}
