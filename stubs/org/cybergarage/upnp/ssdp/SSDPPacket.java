package org.cybergarage.upnp.ssdp;

import java.util.Locale;

/**
 * Replacement for CyberLink for Java's SSDP packet (not served by any registry here): the text of
 * one answer to an M-SEARCH.
 */
public class SSDPPacket {

    private final String text;

    /**
     * Built from the text of the answer, where CyberLink's SSDPPacket is built from the bytes of a
     * received datagram.
     */
    public SSDPPacket(String text) {
        this.text = text;
    }

    /**
     * The value of a header line, matched without case, or null where there is none.
     */
    public String getHeader(String name) {
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * The max-age of CACHE-CONTROL in seconds, 1800 where it gives none.
     */
    public int getMaxAge() {
        String cache = getHeader("CACHE-CONTROL");
        if (cache != null) {
            String lower = cache.toLowerCase(Locale.ROOT).replace(" ", "");
            int at = lower.indexOf("max-age=");
            if (at >= 0) {
                try {
                    return Integer.parseInt(lower.substring(at + 8).split("[^0-9]")[0]);
                } catch (NumberFormatException e) {
                    // falls through to the default
                }
            }
        }
        return 1800;
    }

    @Override
    public String toString() {
        return text;
    }
}
