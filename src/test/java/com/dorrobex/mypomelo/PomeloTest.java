/*
 * Tests the pomelo module under Robolectric against a PomeloServer on a free local port, with a
 * new module and server for each test. connect runs init_sync with the server URL, then waits on
 * the connected route; after that, sendMessage gets a request's reply, and on() hears the pushes
 * for a route until off or off_sync drops it. The last tests call the module's Java side directly:
 * on(route, listener) with onMessage feeds raw text through dispatch, and Protocol.encode is
 * checked frame by frame. tearDown disconnects, drops every listener and stops the server.
 */
package com.dorrobex.mypomelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.dorrobex.host.Replies;
import com.uzmap.pkg.uzcore.UZWebView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PomeloServer;

@RunWith(RobolectricTestRunner.class)
public class PomeloTest {

    private UZWebView webView;
    private pomelo module;
    private PomeloServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        webView = Replies.webView();
        module = new pomelo(webView);
        // Port 0 lets the system pick a free port; the try closes that socket before the server
        // binds the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + free.getLocalPort();
            server = new PomeloServer(free.getLocalPort());
        }
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        module.jsmethod_disconnect_sync(new Replies("{}"));
        // off(null, true) drops the listeners of every route, as offDropsOneRouteOrAll shows.
        module.off(null, true);
        server.stop();
    }

    private Replies connect() throws Exception {
        Replies connected = new Replies("{\"route\":\"connected\"}");
        // init_sync answers in its return value, which is turned to text and parsed again to read
        // errno 0.
        assertEquals(0, new JSONObject(module.jsmethod_init_sync(new Replies("{\"url\":\"" + url + "\"}")).toString()).getInt("errno"));
        // Listening on the connected route is how the test waits for the socket; its first reply
        // carries status connected.
        module.jsmethod_on(connected);
        assertEquals("connected", connected.ret(1).getString("status"));
        return connected;
    }

    @Test
    public void sendsRequestsAndHearsPushesUntilOff() throws Exception {
        connect();
        // The listener and the request share a route, and the test expects the sent data back both
        // as the request's reply and as a push.
        Replies pushes = new Replies("{\"route\":\"chat.send\"}");
        module.jsmethod_on(pushes);
        Replies reply = new Replies("{\"route\":\"chat.send\",\"data\":{\"text\":\"hi\"}}");
        module.jsmethod_sendMessage(reply);
        JSONObject answer = reply.ret(1);
        assertEquals(0, answer.getInt("errno"));
        assertEquals("success", answer.getString("message"));
        assertEquals("hi", answer.getJSONObject("data").getString("text"));
        JSONObject push = pushes.await(1);
        assertEquals("hi", push.getJSONObject("ret").getString("text"));
        assertFalse(push.getBoolean("delete"));

        // After off_sync the route's listener hears nothing more, yet a request on that route
        // still gets its reply; all.size() staying at 1 shows no second push came.
        module.jsmethod_off_sync(new Replies("{\"route\":\"chat.send\"}"));
        Replies second = new Replies("{\"route\":\"chat.send\",\"data\":{\"text\":\"again\"}}");
        module.jsmethod_sendMessage(second);
        assertEquals("again", second.ret(1).getJSONObject("data").getString("text"));
        assertEquals(1, pushes.all.size());
    }

    @Test
    public void reportsTheLiveSocketAndItsEnd() throws Exception {
        connect();
        Replies disconnect = new Replies("{\"route\":\"disconnect\"}");
        module.jsmethod_on(disconnect);
        // The return value is compared as exact text, so any extra field would fail this check.
        assertEquals("{\"connected\":true}", module.jsmethod_getSocketConnected_sync(new Replies("{}")).toString());
        String sid = new JSONObject(module.jsmethod_getSocketID_sync(new Replies("{}")).toString()).getString("sid");
        assertNotEquals("", sid);
        // connect_sync on a socket that is already live still answers errno 0.
        assertEquals(0, new JSONObject(module.jsmethod_connect_sync(new Replies("{}")).toString()).getInt("errno"));

        module.jsmethod_disconnect_sync(new Replies("{}"));
        // The disconnect route's listener hears the end of the socket; afterwards the status reads
        // false and the sid is empty.
        assertEquals("disconnect", disconnect.ret(1).getString("status"));
        assertEquals("{\"connected\":false}", module.jsmethod_getSocketConnected_sync(new Replies("{}")).toString());
        assertEquals("{\"sid\":\"\"}", module.jsmethod_getSocketID_sync(new Replies("{}")).toString());
    }

    @Test
    public void callsBeforeInitAndABadUrlAnswerErrnoMinusOne() throws Exception {
        String minusOne = "\"errno\":-1";
        // Before init_sync every call answers errno -1: the sync ones in their return value, the
        // async ones in their first reply.
        assertTrue(module.jsmethod_connect_sync(new Replies("{}")).toString().contains(minusOne));
        assertTrue(module.jsmethod_off_sync(new Replies("{\"route\":\"a\"}")).toString().contains(minusOne));
        Replies on = new Replies("{\"route\":\"a\"}");
        module.jsmethod_on(on);
        assertEquals(-1, on.ret(1).getInt("errno"));
        Replies send = new Replies("{\"route\":\"a\",\"data\":{}}");
        module.jsmethod_sendMessage(send);
        assertEquals(-1, send.ret(1).getInt("errno"));
        // A space in the host makes the URL unusable, and init answers -1 as well.
        assertTrue(module.jsmethod_init_sync(new Replies("{\"url\":\"http://bad host:1\"}")).toString().contains(minusOne));
    }

    @Test
    public void readsTheManifestMetaData() throws Exception {
        String packageName = webView.getActivity().getPackageName();
        PackageInfo info = shadowOf(webView.getActivity().getPackageManager()).getInternalMutablePackageInfo(packageName);
        // With no meta-data on the package, getMeta answers an empty object instead of a value.
        info.applicationInfo.metaData = null;
        assertEquals("{}", module.jsmethod_getMeta_sync(
                new Replies("{\"meta\":\"AppKey\",\"packageName\":\"" + packageName + "\"}")).toString());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("AppKey", "k1");
        assertEquals("{\"value\":\"k1\"}", module.jsmethod_getMeta_sync(
                new Replies("{\"meta\":\"AppKey\",\"packageName\":\"" + packageName + "\"}")).toString());
    }

    @Test
    public void framesIdRouteAndBody() {
        // A frame is the id as four chars, high byte first, then one char holding the route
        // length, then the route and the body JSON: id 1 gives \0\0\0\1, and a.b gives length 3.
        assertEquals("\0\0\0\1\3a.b{}", Protocol.encode(1, "a.b", new JSONObject()));
        // 0x01020304 splits high byte first into 1, 2, 3 and 4; the route a adds length 1 and then
        // the a.
        assertEquals("\1\2\3\4\1a", Protocol.encode(0x01020304, "a", new JSONObject()).substring(0, 6));
        try {
            // 256 characters is one more than the length char allows, so encode throws.
            Protocol.encode(1, new String(new char[256]).replace('\0', 'r'), new JSONObject());
            throw new AssertionError("a route over 255 chars was framed");
        } catch (RuntimeException expected) {
            assertEquals("route max length is overflow.", expected.getMessage());
        }
    }

    private List<String> heard(String route) {
        List<String> heard = new ArrayList<>();
        // Each event's message holds the payload under body, and the listener records its n.
        module.on(route, event -> heard.add(event.getMessage().getJSONObject("body").getString("n")));
        return heard;
    }

    @Test
    public void dispatchesBatchesInOrderAndRepliesNotAsPushes() {
        List<String> a = heard("a");
        // An array is dispatched element by element in order, and a single object on its own; an
        // object with an id is a request's reply and never reaches a route listener, so 4 is not
        // heard.
        module.onMessage("[{\"route\":\"a\",\"body\":{\"n\":\"1\"}},{\"route\":\"a\",\"body\":{\"n\":\"2\"}}]");
        module.onMessage("{\"route\":\"a\",\"body\":{\"n\":\"3\"}}");
        module.onMessage("{\"id\":999,\"route\":\"a\",\"body\":{\"n\":\"4\"}}");
        assertEquals(List.of("1", "2", "3"), a);
    }

    @Test
    public void offDropsOneRouteOrAll() {
        List<String> a = heard("a");
        List<String> b = heard("b");
        // off with a route and false removes only that route, so 1 is not heard while 2 is;
        // off(null, true) then removes all, so 3 on b is not heard.
        module.off("a", false);
        module.onMessage("[{\"route\":\"a\",\"body\":{\"n\":\"1\"}},{\"route\":\"b\",\"body\":{\"n\":\"2\"}}]");
        module.off(null, true);
        module.onMessage("{\"route\":\"b\",\"body\":{\"n\":\"3\"}}");
        assertEquals(List.of(), a);
        assertEquals(List.of("2"), b);
    }
}
