/*
 * Plain int constants, each named after its own value; nothing in this class uses them.
 */
package com.alledex.mhsoftpcs.util;

public class ProtocolCodes
 {

    public static final int CODE_111 =111;

    public static final int CODE_201 = 201;

    public static final int CODE_202 = 202;

    public static final int CODE_203 = 203;

    public static final int CODE_204 = 204;

    public static final int CODE_205 =205;

    public static final int CODE_206 =206;

    public static final int CODE_207 = 207;
    public static final int CODE_208 = 208;
    public static final int CODE_209 =209;

    /**
     * The only negative value here.
     */
    public static final int CODE_MINUS_1 =-1;

    public static final int CODE_0= 0 ;

    public static final int CODE_1 = 1;

    public static final int CODE_2 = 2;
    public static final int CODE_3 =3;

    public static final int CODE_50 =50;
    public static final int CODE_51 = 51;

    public static final int CODE_52 = 52;

    /**
     * CODE_57 and CODE_103 have the same values as the like-named constants in PacketReader, but
     * they are separate fields.
     */
    public static final int CODE_57 = 57 ;

    public static final int CODE_58 = 58;

    public static final int CODE_59 =59;

    public static final int CODE_60 = 60;

    public static final int CODE_101 = 101;

    public static final int CODE_18 = 18;

    public static final int CODE_20 = 20;

    public static final int CODE_21 = 21;

    public static final int CODE_22 = 22;

    public static final int CODE_23 = 23;

    public static final int CODE_24 = 24;

    public static final int CODE_29 =29;

    public static final int CODE_34 = 34;

    /**
     * Same value as CODE_101, so the two cannot be told apart at runtime and cannot both be case
     * labels of one switch.
     */
    public static final  int CODE_101_ALT =101;

    public static final int CODE_103 =103;

    public static final int CODE_105 = 105;

    public static final int CODE_108 = 108;

    public static final int CODE_110 = 110;

}
