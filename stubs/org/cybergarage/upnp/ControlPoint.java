package org.cybergarage.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

/**
 * Replacement for CyberLink for Java's control point (not served by any registry here). search()
 * sends an SSDP M-SEARCH over UDP to the address in the system property ssdp.address (host:port,
 * by default the SSDP group 239.255.255.250:1900); each answer reaches the search listeners, a new
 * LOCATION is read over HTTP and reported with deviceAdded, and a device that has not answered for
 * longer than its CACHE-CONTROL max-age is dropped with deviceRemoved. As with the real control
 * point, start() opens the socket and stop() closes it: search() on a stopped one sends nothing.
 */
public class ControlPoint {

    private final List<SearchResponseListener> searchListeners = new ArrayList<>();
    private final List<DeviceChangeListener> deviceListeners = new ArrayList<>();
    /** by LOCATION: the device, and when it expires (ms since the epoch) */
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();
    private DatagramSocket socket;

    public ControlPoint() {
    }

    public void addSearchResponseListener(SearchResponseListener listener) {
        searchListeners.add(listener);
    }

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        deviceListeners.add(listener);
    }

    public boolean start() {
        try {
            synchronized (this) {
                if (socket == null) {
                    socket = new DatagramSocket();
                    final DatagramSocket receiving = socket;
                    Thread receiver = new Thread(() -> receive(receiving), "ssdp_recv");
                    receiver.setDaemon(true);
                    receiver.start();
                }
            }
        } catch (IOException e) {
            return false;
        }
        return search();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Sends one M-SEARCH on the socket that start() opened; false where it is closed or that fails.
     */
    public boolean search() {
        // Expired devices are dropped only when a search runs, where CyberLink watches expiry on a
        // timer of its own.
        dropExpired();
        String[] address = System.getProperty("ssdp.address", "239.255.255.250:1900").split(":");
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + address[0] + ":" + address[1]
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: upnp:rootdevice\r\n\r\n";
        byte[] data = request.getBytes(StandardCharsets.US_ASCII);
        try {
            DatagramSocket current;
            synchronized (this) {
                current = socket;
            }
            if (current == null) {
                return false;
            }
            current.send(new DatagramPacket(data, data.length,
                    new InetSocketAddress(address[0], Integer.parseInt(address[1]))));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only answers to this socket's own M-SEARCH arrive: unlike CyberLink, no NOTIFY alive or
     * byebye from the multicast group is heard, so a device never leaves with deviceRemoved before
     * its max-age runs out.
     */
    private void receive(DatagramSocket receiving) {
        byte[] buffer = new byte[4096];
        while (!receiving.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                receiving.receive(datagram);
            } catch (IOException e) {
                return;
            }
            SSDPPacket packet = new SSDPPacket(new String(datagram.getData(), 0, datagram.getLength(),
                    StandardCharsets.UTF_8));
            for (SearchResponseListener listener : searchListeners) {
                listener.deviceSearchResponseReceived(packet);
            }
            answered(packet);
        }
    }

    private void answered(SSDPPacket packet) {
        String location = packet.getHeader("LOCATION");
        if (location == null) {
            return;
        }
        long expires = System.currentTimeMillis() + packet.getMaxAge() * 1000L;
        synchronized (devices) {
            if (devices.containsKey(location)) {
                expiry.put(location, expires);
                return;
            }
        }
        Device device;
        try {
            device = Device.load(location);
        } catch (Exception e) {
            return;
        }
        synchronized (devices) {
            devices.put(location, device);
            expiry.put(location, expires);
        }
        for (DeviceChangeListener listener : deviceListeners) {
            listener.deviceAdded(device);
        }
    }

    private void dropExpired() {
        List<Device> gone = new ArrayList<>();
        synchronized (devices) {
            Iterator<Map.Entry<String, Long>> it = expiry.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                if (entry.getValue() < System.currentTimeMillis()) {
                    gone.add(devices.remove(entry.getKey()));
                    it.remove();
                }
            }
        }
        for (Device device : gone) {
            for (DeviceChangeListener listener : deviceListeners) {
                listener.deviceRemoved(device);
            }
        }
    }
}
