package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

/**
 * Replacement for CyberLink for Java's listener (not served by any registry here): hears devices
 * found and devices gone.
 */
public interface DeviceChangeListener {

    void deviceAdded(Device dev);

    void deviceRemoved(Device dev);
}
