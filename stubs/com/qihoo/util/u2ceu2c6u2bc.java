// Stand-in for the packer's string-hiding class: it decodes nothing, and every string it gives is a placeholder.
package com.qihoo.util;

public class u2ceu2c6u2bc {
    public static String ʽʽʼ(byte[] first, byte[] second) {
        return "<" + first.length + "," + second.length + ">";
    }
}
