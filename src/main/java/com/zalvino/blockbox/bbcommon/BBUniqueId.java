package com.zalvino.blockbox.bbcommon;

import java.util.UUID;

/**
 * The Class BBUniqueId for retrieval of unique ids for objects.
 */
public class BBUniqueId {

    /**
     * Generate unique id.
     * 
     * @return the uuid
     */
    public static UUID generateUniqueId() {
        // Version 4 random UUID from java.util.UUID.
        return UUID.randomUUID();
    }

    /**
     * Generate unique int.
     * 
     * @return the 32-bit unique hash value
     */
    public static int generateUniqueInt() {
        // UUID
        UUID idOne = UUID.randomUUID();

        // String
        String str = "" + idOne;

        // int
        int uid = str.hashCode();

        // positive
        String filterStr = "" + uid;
        // Stripping the minus sign makes the hash non-negative, so -12345 becomes 12345.
        str = filterStr.replaceAll("-", "");
        return (int) Math.min(Long.parseLong(str), Integer.MAX_VALUE);
    }
}
