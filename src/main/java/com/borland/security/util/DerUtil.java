/*
 * Converts between raw bytes and Base64 text with BASE64Decoder and BASE64Encoder, and one of the
 * decoders first strips the armor lines from PEM-style text. Each method prints the stack trace of
 * any codec failure and rethrows it as a bare IOException.
 */
package com.borland.security.util;

import java.io.IOException;

public class DerUtil {

    /**
     * Input whose first three bytes are not dashes is returned unchanged, so both raw binary and
     * armored text can be passed in. Input shorter than three bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] Base64EntityToBinary(byte[] file) throws IOException {
        if (!(file[0] == '-' && file[1] == '-' && file[2] == '-'))
            return file;
        BASE64Decoder b64 = new BASE64Decoder();
        byte[] binary;
        // eliminate -----BEGIN CERTIFICATE-----
        String base64file = new String(file);
        int index = base64file.indexOf('\n') + 1;
        int index2 = base64file.lastIndexOf("\n-----");
        if (index == -1 || index2 == -1)
            throw new IOException();

        // Keeps the text after the first newline, up to the newline before the last dash line. For
        // example, "-----BEGIN X-----\nAAAA\n-----END X-----" yields "AAAA".
        base64file = base64file.substring(index, index2);
        binary = null;
        try {
            binary = b64.decodeBuffer(base64file);
            base64file = null;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException();
        }
        return binary;
    }

    public static byte[] Base64ToBinary(byte[] file) throws IOException {
        BASE64Decoder b64 = new BASE64Decoder();
        byte[] binary;
        String base64file = new String(file);
        binary = null;
        try {
            binary = b64.decodeBuffer(base64file);
            base64file = null;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException();
        }
        return binary;
    }

    public static byte[] BinaryToBase64(byte[] bin) throws IOException {
        BASE64Encoder b64 = new BASE64Encoder();
        try {
            return b64.encodeBuffer(bin).getBytes();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException();
        }
    }
}
