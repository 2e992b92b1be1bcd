package org.cybergarage.upnp;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cybergarage.upnp.control.ActionListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Replacement for CyberLink for Java's device (not served by any registry here): a device found by
 * a search, read from the description at its LOCATION, with its services.
 */
public class Device {

    private final String friendlyName;
    private final String udn;
    private final String deviceType;
    private final List<Service> services = new ArrayList<>();
    private ActionListener actionListener;

    private Device(URL location, Element device) throws Exception {
        friendlyName = text(device, "friendlyName");
        udn = text(device, "UDN");
        deviceType = text(device, "deviceType");
        NodeList list = device.getElementsByTagName("service");
        for (int i = 0; i < list.getLength(); i++) {
            Element service = (Element) list.item(i);
            URL scpd = new URL(location, text(service, "SCPDURL"));
            services.add(new Service(text(service, "serviceType"),
                    new URL(location, text(service, "controlURL")), read(scpd).getDocumentElement()));
        }
    }

    /**
     * Fetches the description at location and each service's SCPD.
     */
    static Device load(String location) throws Exception {
        URL url = new URL(location);
        Element device = (Element) read(url).getElementsByTagName("device").item(0);
        return new Device(url, device);
    }

    static Document read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    /**
     * The trimmed text of the first element named tag below parent, "" where there is none.
     */
    static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUDN() {
        return udn;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * The service of that type, or null where the device has none.
     */
    public Service getService(String serviceType) {
        for (Service service : services) {
            if (service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }

    public void setActionListener(ActionListener listener) {
        // Kept and never used here; CyberLink hands it to every action of the device's services so
        // that a hosted device answers control requests.
        this.actionListener = listener;
    }
}
