package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Plain stand-in for a Pomelo game server (a game's server, not rebuilt), on netty-socketio at
 * 127.0.0.1. Each "message" string is one frame of com.dorrobex.mypomelo.Protocol (4-byte
 * big-endian id, one byte of route length, the route, then the JSON body; each char one byte).
 * The sender gets the reply {"id", "body"} and the push {"route", "body"} together as one batch,
 * a JSON array; every other client gets the push alone. Run: standin.PomeloServer PORT
 */
public class PomeloServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final SocketIOServer server;

    public PomeloServer(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("message", String.class, (client, frame, ack) -> answer(client, frame));
    }

    private void answer(SocketIOClient sender, String frame) throws Exception {
        int id = (frame.charAt(0) << 24) | (frame.charAt(1) << 16) | (frame.charAt(2) << 8) | frame.charAt(3);
        int length = frame.charAt(4);
        String route = frame.substring(5, 5 + length);
        ObjectNode reply = JSON.createObjectNode();
        reply.put("id", id);
        reply.set("body", JSON.readTree(frame.substring(5 + length)));
        ObjectNode push = JSON.createObjectNode();
        push.put("route", route);
        push.set("body", reply.get("body"));
        ArrayNode batch = JSON.createArrayNode().add(reply).add(push);
        for (SocketIOClient client : server.getAllClients()) {
            client.sendEvent("message", JSON.writeValueAsString(client.getSessionId().equals(sender.getSessionId()) ? batch : push));
        }
    }

    public PomeloServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) {
        new PomeloServer(Integer.parseInt(args[0])).start();
        System.out.println("stand-in Pomelo server on 127.0.0.1:" + args[0]);
    }
}
