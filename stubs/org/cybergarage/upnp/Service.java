package org.cybergarage.upnp;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Replacement for CyberLink for Java's service (not served by any registry here): a service of a
 * found device, with the actions that its SCPD lists.
 */
public class Service {

    private final String serviceType;
    private final Map<String, Action> actions = new LinkedHashMap<>();

    Service(String serviceType, URL controlUrl, Element scpd) {
        this.serviceType = serviceType;
        NodeList list = scpd.getElementsByTagName("action");
        for (int i = 0; i < list.getLength(); i++) {
            Element action = (Element) list.item(i);
            String name = Device.text(action, "name");
            actions.put(name, new Action(this, controlUrl, name, action.getElementsByTagName("argument")));
        }
    }

    /**
     * Package-private in this stub, unlike CyberLink's Service, where getServiceType is public.
     */
    String getServiceType() {
        return serviceType;
    }

    /**
     * The action of that name, or null where the service has none.
     */
    public Action getAction(String name) {
        return actions.get(name);
    }
}
