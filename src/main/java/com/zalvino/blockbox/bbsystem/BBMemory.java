package com.zalvino.blockbox.bbsystem;

/**
 * Memory and processor figures of the Java VM the app runs in, in bytes.
 */
public class BBMemory {

    /**
     * Memory the VM currently holds from the system.
     */
    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long getUsedMemory() {
        return getTotalMemory() - getFreeMemory();
    }

    /**
     * 0 to 100; used and free percentages add up to 100.
     */
    public static double getUsedMemoryPercentage() {
        return 100.0 - getFreeMemoryPercentage();
    }

    public static double getFreeMemoryPercentage() {
        Runtime runtime = Runtime.getRuntime();
        return 100.0 * runtime.freeMemory() / runtime.totalMemory();
    }

    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }
}
