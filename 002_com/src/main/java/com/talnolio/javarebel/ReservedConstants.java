/*
 * Names five consecutive integer values, 0xfffb through 0xffff, plus the bounds of that range. A
 * value v lies in the range when LOWEST_RESERVED <= v <= HIGHEST_RESERVED.
 */
package com.talnolio.javarebel;

public interface ReservedConstants {
    public static final int RESERVED_FFFB = 0xfffb;

    public static final int RESERVED_FFFC = 0xfffc;

    public static final int RESERVED_FFFD = 0xfffd;

    public static final int RESERVED_FFFE = 0xfffe;

    public static final int RESERVED_FFFF = 0xffff;

    /**
     * Lowest reserved value.
     */
    public static final int LOWEST_RESERVED = 0xfffb;

    /**
     * Highest reserved value.
     */
    public static final int HIGHEST_RESERVED = 0xffff;
}
