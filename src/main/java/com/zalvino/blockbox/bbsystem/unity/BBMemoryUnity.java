/*
 * Passes Java VM memory and processor-count queries from Unity straight to BBMemory. None of these
 * methods needs a Context, so each is just a guarded delegate. Any Exception is logged under TAG,
 * and the method returns zero of its own type (0L, 0.0 or 0) instead.
 */
package com.zalvino.blockbox.bbsystem.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbsystem.BBMemory;

/*
* BBMemoryUnity class helps get core information about Java VM memory state from Unity3D.
*/

public class BBMemoryUnity {
    protected static final String TAG = BBMemoryUnity.class.getSimpleName();

    /*
    * Detect device total memory.
    */
    public static long getTotalMemory(){
        try {
            // The class keeps no state of its own, and each call delegates to BBMemory anew.
            return BBMemory.getTotalMemory();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getTotalMemory ", e);
            return 0;
        }
    }

    /*
	* Detect device free memory.
	*/
    public static long getFreeMemory(){
        try {
            return BBMemory.getFreeMemory();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getFreeMemory ", e);
            return 0;
        }
    }

    /*
	* Detect device used memory.
	*/
    public static long getUsedMemory(){
        try {
            return BBMemory.getUsedMemory();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getUsedMemory ", e);
            return 0;
        }
    }

    /*
	* Get memory usage percentage.
	*/
    public static double getUsedMemoryPercentage(){
        try {
            return BBMemory.getUsedMemoryPercentage();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getUsedMemoryPercentage ", e);
            // The int literal 0 becomes the double 0.0 here and in getFreeMemoryPercentage.
            return 0;
        }
    }

    /*
	* Get free memory percentage.
	*/
    public static double getFreeMemoryPercentage(){
        try {
            return BBMemory.getFreeMemoryPercentage();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getFreeMemoryPercentage ", e);
            return 0;
        }
    }

    /*
	* Get number of available processors.
	*/
    public static int getAvailableProcessors(){
        try {
            return BBMemory.getAvailableProcessors();
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getAvailableProcessors ", e);
            // Returns 0 processors on failure, a count a running process never has, so the value
            // can serve as a failure check.
            return 0;
        }
    }
}
