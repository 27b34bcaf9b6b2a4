package com.zalvino.blockbox.bbsensor.stepanalyser;

/**
 * If a graph func. crosses a special value: Report both properties: crossed from upper to lower or crossed from lower to upper to 
 * the referenced Listener. 
 *
 */
class BB_GRAPH_EVENT { 
	/**
	 * Codes are compared by value. HIGHER means the value is now above the watched level, LOWER
	 * means below.
	 */
	public static int CROSSED_HIGHER = 0; // some value crossed the "higher than watched parameter" state
	public static int CROSSED_LOWER = 1; // some value crossed the "lower than watched parameter" state
}
