package org.cybergarage.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;

/**
 * Replacement for CyberLink for Java's listener (not served by any registry here): hears each
 * answer to a search.
 */
public interface SearchResponseListener {

    void deviceSearchResponseReceived(SSDPPacket packet);
}
