package org.cybergarage.upnp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Replacement for CyberLink for Java's action (not served by any registry here): one SOAP action
 * of a service, with the values of its in-arguments and, after a post, of its out-arguments.
 */
public class Action {

    private final Service service;
    private final URL controlUrl;
    private final String name;
    /** argument name to value; the in-arguments in the SCPD's order */
    private final Map<String, String> in = new LinkedHashMap<>();
    private final Map<String, String> out = new LinkedHashMap<>();

    Action(Service service, URL controlUrl, String name, NodeList arguments) {
        this.service = service;
        this.controlUrl = controlUrl;
        this.name = name;
        for (int i = 0; i < arguments.getLength(); i++) {
            Element argument = (Element) arguments.item(i);
            boolean isIn = "in".equalsIgnoreCase(Device.text(argument, "direction"));
            (isIn ? in : out).put(Device.text(argument, "name"), "");
        }
    }

    /**
     * Sets an in-argument; a name that the action does not list is left out.
     */
    public void setArgumentValue(String name, String value) {
        if (in.containsKey(name)) {
            in.put(name, value);
        }
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, Integer.toString(value));
    }

    /**
     * POSTs the action with its in-arguments to the service's control URL. True on HTTP 200, with
     * the out-arguments read back; false on a fault or an I/O error.
     */
    public boolean postControlAction() {
        out.replaceAll((key, value) -> "");
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        body.append("<u:").append(name).append(" xmlns:u=\"").append(service.getServiceType()).append("\">");
        for (Map.Entry<String, String> argument : in.entrySet()) {
            body.append('<').append(argument.getKey()).append('>').append(escape(argument.getValue()))
                    .append("</").append(argument.getKey()).append('>');
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        try {
            HttpURLConnection connection = (HttpURLConnection) controlUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + name + "\"");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A fault only gives false here: its UPnP error code and text are dropped, where
            // CyberLink keeps them for the caller to read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            byte[] reply;
            try (InputStream is = connection.getInputStream()) {
                reply = is.readAllBytes();
            }
            Element envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(reply)).getDocumentElement();
            out.replaceAll((key, value) -> Device.text(envelope, key));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The argument's value, "" where the action has no such argument.
     */
    public String getArgumentValue(String name) {
        String value = out.containsKey(name) ? out.get(name) : in.get(name);
        return value == null ? "" : value;
    }

    /**
     * The argument's value as a number, 0 where it is none.
     */
    public int getArgumentIntegerValue(String name) {
        try {
            return Integer.parseInt(getArgumentValue(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
