/*
 * Converts bytes to whole MB by integer division, so 3,000,000 bytes gives 2.
 */
package com.elrirex.radioinn.utils;

public class Unit {
    public static final int MB = 1024 * 1024;

    public static int fromByteToMB(int byteCount) {
        return byteCount / Unit.MB;
    }
}
