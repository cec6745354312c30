/*
 * Writes and reads strings as an int length followed by their bytes, and builds indentation
 * strings of tabs.
 */
package com.bribetro.serviceplatform.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Wire strings: an int byte count, then the bytes; a null string is written as count -1.
 */
public class Util {
    public static String readString(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        // Any negative length reads back as null; a zero length gives the empty string.
        if(len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        dis.readFully(b);
        return new String(b);
    }

    public static void writeString(DataOutputStream dos, String str) throws IOException {
        if(str == null) {
            dos.writeInt(-1);
            return;
        }
        // Both directions use the platform default charset, so writer and reader must share it;
        // "ab" goes out as length 2, then two bytes.
        byte[] b = str.getBytes();
        dos.writeInt(b.length);
        dos.write(b);
    }

    /**
     * A level of zero or less gives the empty string.
     */
    public static String buildTabbedString(int level) {
        StringBuilder tabs = new StringBuilder();
        for(int i = 0; i < level; i++) {
            tabs.append("\t");
        }
        return tabs.toString();
    }
}
