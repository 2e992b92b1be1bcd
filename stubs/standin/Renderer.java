package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plain stand-in for a DLNA media renderer (a device, not rebuilt). It answers M-SEARCH on its
 * SSDP address with its LOCATION on a loopback HTTP server, serves a MediaRenderer:1 description
 * with AVTransport:1 and RenderingControl:1 and their SCPDs, and handles their SOAP actions,
 * keeping the URIs it was given, the transport state, the position (the seek target plus the
 * time played), the volume and the mute. A media length of 0 is reported as NOT_IMPLEMENTED.
 * Run: standin.Renderer NAME 127.0.0.1:PORT MEDIA_SECONDS
 */
public class Renderer {

    private static final String AV = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    /** action: its in-arguments, then "/" and its out-arguments */
    private static final String[][] ACTIONS = {
            {AV, "SetAVTransportURI", "InstanceID CurrentURI CurrentURIMetaData"},
            {AV, "Play", "InstanceID Speed"},
            {AV, "Pause", "InstanceID"},
            {AV, "Stop", "InstanceID"},
            {AV, "Seek", "InstanceID Unit Target"},
            {AV, "Next", "InstanceID"},
            {AV, "Previous", "InstanceID"},
            {AV, "GetPositionInfo", "InstanceID / AbsTime RelTime TrackURI"},
            {AV, "GetMediaInfo", "InstanceID / MediaDuration CurrentURI"},
            {AV, "GetTransportInfo", "InstanceID / CurrentTransportState"},
            {RC, "SetVolume", "InstanceID Channel DesiredVolume"},
            {RC, "GetVolume", "InstanceID Channel / CurrentVolume"},
            {RC, "SetMute", "InstanceID Channel DesiredMute"},
            {RC, "GetMute", "InstanceID Channel / CurrentMute"},
            {RC, "GetVolumeDBRange", "InstanceID Channel / MinValue MaxValue"},
    };

    private final String name;
    private final int mediaSeconds;
    private final String udn = "uuid:" + java.util.UUID.randomUUID();
    private final DatagramSocket ssdp;
    private final HttpServer http;

    private final List<String> uris = new ArrayList<>();
    private int track = -1;
    private String state = "NO_MEDIA_PRESENT";
    private int seekTarget;
    private long playingSince;
    private int volume = 50;
    private boolean mute;

    public Renderer(String name, String ssdpAddress, int mediaSeconds) throws IOException {
        this.name = name;
        this.mediaSeconds = mediaSeconds;
        String[] address = ssdpAddress.split(":");
        // Listens only on the one address given, where a UPnP device joins the SSDP multicast
        // group to hear searches.
        ssdp = new DatagramSocket(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
    }

    public Renderer start() {
        http.start();
        Thread thread = new Thread(this::answerSearches, "renderer_ssdp");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                if (!new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) {
                    continue;
                }
                // Answers every M-SEARCH at once with ST upnp:rootdevice, whatever target was
                // searched; a UPnP device answers only matching targets, echoes the searched ST
                // and waits a random delay up to MX. This stub also never sends NOTIFY
                // announcements.
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml\r\n"
                        + "ST: upnp:rootdevice\r\nUSN: " + udn + "::upnp:rootdevice\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (path.equals("/description.xml")) {
            body = description();
        } else if (path.endsWith("/scpd.xml")) {
            body = scpd(path.startsWith("/AVTransport") ? AV : RC);
        } else {
            try {
                body = control(exchange);
            } catch (Exception e) {
                status = 500;
                body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                        + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.getMessage()
                        + "</errorCode></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String description() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + name + "</friendlyName><UDN>" + udn + "</UDN><serviceList>");
        // Lists only AVTransport and RenderingControl, where a MediaRenderer:1 device also offers
        // ConnectionManager; the description also leaves out the manufacturer and model fields.
        for (String type : new String[]{AV, RC}) {
            String folder = type == AV ? "/AVTransport" : "/RenderingControl";
            xml.append("<service><serviceType>").append(type).append("</serviceType><serviceId>urn:upnp-org:serviceId:")
                    .append(folder.substring(1)).append("</serviceId><SCPDURL>").append(folder)
                    .append("/scpd.xml</SCPDURL><controlURL>").append(folder).append("/control</controlURL></service>");
        }
        return xml.append("</serviceList></device></root>").toString();
    }

    private String scpd(String type) {
        // The SCPD has no serviceStateTable, and its arguments have no relatedStateVariable,
        // though a UPnP SCPD carries both.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>");
        for (String[] action : ACTIONS) {
            if (!action[0].equals(type)) {
                continue;
            }
            xml.append("<action><name>").append(action[1]).append("</name><argumentList>");
            String direction = "in";
            for (String argument : action[2].split(" ")) {
                if (argument.equals("/")) {
                    direction = "out";
                    continue;
                }
                xml.append("<argument><name>").append(argument).append("</name><direction>").append(direction)
                        .append("</direction></argument>");
            }
            xml.append("</argumentList></action>");
        }
        return xml.append("</actionList></scpd>").toString();
    }

    /**
     * Runs one SOAP action and gives its response; an Exception whose message is the UPnP error
     * code becomes a fault.
     */
    private synchronized String control(HttpExchange exchange) throws Exception {
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION").replace("\"", "");
        String type = soapAction.substring(0, soapAction.indexOf('#'));
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        // Finds the action element only under the prefix u, where a UPnP device matches it by the
        // service namespace.
        Element call = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(exchange.getRequestBody()).getElementsByTagName("u:" + action).item(0);
        Map<String, String> in = new HashMap<>();
        NodeList arguments = call.getChildNodes();
        for (int i = 0; i < arguments.getLength(); i++) {
            Node argument = arguments.item(i);
            in.put(argument.getNodeName(), argument.getTextContent());
        }
        Map<String, String> out = new HashMap<>();
        // InstanceID, Channel and Speed are never checked. Every call therefore acts on one
        // transport at normal speed and one master volume, where a device rejects instances or
        // speeds it lacks.
        switch (action) {
            case "SetAVTransportURI":
                // Every URI given is kept as a track list for Next and Previous, where
                // SetAVTransportURI on a device replaces the current URI.
                String uri = in.get("CurrentURI");
                if (!uris.contains(uri)) {
                    uris.add(uri);
                }
                track = uris.indexOf(uri);
                moveTo("STOPPED", 0);
                break;
            case "Play":
                need(track >= 0, "701");
                if (!"PLAYING".equals(state)) {
                    moveTo("PLAYING", position());
                }
                break;
            case "Pause":
                need("PLAYING".equals(state), "701");
                moveTo("PAUSED_PLAYBACK", position());
                break;
            case "Stop":
                need(track >= 0, "701");
                moveTo("STOPPED", 0);
                break;
            case "Seek":
                need(track >= 0, "701");
                need("ABS_TIME".equals(in.get("Unit")) || "REL_TIME".equals(in.get("Unit")), "710");
                String[] time = in.get("Target").split(":");
                moveTo(state, Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Integer.parseInt(time[2]));
                break;
            case "Next":
            case "Previous":
                int to = track + (action.equals("Next") ? 1 : -1);
                need(track >= 0 && to >= 0 && to < uris.size(), "711");
                track = to;
                moveTo(state, 0);
                break;
            case "GetPositionInfo":
                // Gives only these three values, with AbsTime equal to RelTime, though the
                // AVTransport action also returns Track, TrackDuration, TrackMetaData, RelCount
                // and AbsCount.
                out.put("AbsTime", clock(position()));
                out.put("RelTime", clock(position()));
                out.put("TrackURI", track < 0 ? "" : uris.get(track));
                break;
            case "GetMediaInfo":
                // Leaves out NrTracks and the other out-arguments that GetMediaInfo has on a
                // device.
                out.put("MediaDuration", track < 0 || mediaSeconds == 0 ? "NOT_IMPLEMENTED" : clock(mediaSeconds));
                out.put("CurrentURI", track < 0 ? "" : uris.get(track));
                break;
            case "GetTransportInfo":
                // Leaves out CurrentTransportStatus and CurrentSpeed, which GetTransportInfo also
                // returns on a device.
                out.put("CurrentTransportState", state);
                break;
            case "SetVolume":
                int desired = Integer.parseInt(in.get("DesiredVolume"));
                need(desired >= 0 && desired <= 100, "501");
                volume = desired;
                break;
            case "GetVolume":
                out.put("CurrentVolume", Integer.toString(volume));
                break;
            case "SetMute":
                mute = "1".equals(in.get("DesiredMute")) || "true".equals(in.get("DesiredMute"));
                break;
            case "GetMute":
                out.put("CurrentMute", mute ? "1" : "0");
                break;
            case "GetVolumeDBRange":
                out.put("MinValue", "-10240");
                out.put("MaxValue", "0");
                break;
            default:
                throw new Exception("401");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\""
                + type + "\">");
        for (Map.Entry<String, String> value : out.entrySet()) {
            xml.append('<').append(value.getKey()).append('>').append(value.getValue()).append("</").append(value.getKey()).append('>');
        }
        return xml.append("</u:").append(action).append("Response></s:Body></s:Envelope>").toString();
    }

    private static void need(boolean condition, String errorCode) throws Exception {
        if (!condition) {
            throw new Exception(errorCode);
        }
    }

    private void moveTo(String newState, int seconds) {
        state = newState;
        seekTarget = seconds;
        playingSince = System.currentTimeMillis();
    }

    /** the seek target plus the time played, at most the media length */
    private int position() {
        long played = "PLAYING".equals(state) ? (System.currentTimeMillis() - playingSince) / 1000 : 0;
        return (int) Math.min(seekTarget + played, mediaSeconds);
    }

    private static String clock(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static void main(String[] args) throws IOException {
        new Renderer(args[0], args[1], Integer.parseInt(args[2])).start();
        System.out.println("stand-in renderer \"" + args[0] + "\" answering SSDP on " + args[1]);
    }
}
