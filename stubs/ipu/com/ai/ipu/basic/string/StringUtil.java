/*
 * Stand-in for the maker's com.ai.ipu.basic.string.StringUtil, which can't be had here:
 * only the member that this library calls.
 */
package com.ai.ipu.basic.string;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
