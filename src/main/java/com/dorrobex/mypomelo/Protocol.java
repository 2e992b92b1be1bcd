/*
 * Encodes a request frame as one string: four big-endian id bytes, one route-length byte, one byte
 * per route character, then the JSON body text. Each header byte becomes a single char from 0 to
 * 255, so id 1 with route "a.b" starts with chars 0, 0, 0, 1, 3.
 */
package com.dorrobex.mypomelo;

import org.json.JSONObject;

public class Protocol {

    private static final int HEADER = 5;

    public static String encode(int id, String route, JSONObject msg) {

        String body = msg.toString();

            // The length must fit the single header byte, so routes longer than 255 characters are
            // rejected.
            if (route.length() > 255) {
                throw new RuntimeException("route max length is overflow.");
            }

            byte[] buffer = new byte[HEADER + route.length()];
            int index = 0;
            buffer[index++] = (byte) ((id >> 24) & 0xFF);
            buffer[index++] = (byte) ((id >> 16) & 0xFF);
            buffer[index++] = (byte) ((id >> 8) & 0xFF);
            buffer[index++] = (byte) (id & 0xFF);
            buffer[index++] = (byte) (route.length() & 0xFF);
            for (int i = 0; i < route.length(); i++) {
                buffer[index++] = (byte) route.codePointAt(i);
            }
            return bt2Str(buffer, 0, HEADER + route.length()) + body;

    }

    private static String bt2Str(byte[] buf, int start, int end) {
        StringBuffer sb = new StringBuffer();
        for (int i = start; i < buf.length && i < end; ++i) {
            // Java bytes are signed, so adding 256 and taking the remainder maps them back to
            // 0–255; for example, byte -1 becomes char 255.
            sb.append(Character.toChars((256 + buf[i]) % 256));
        }
        return sb.toString();
    }


}
