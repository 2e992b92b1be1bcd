/*
 * Tests the DLNA module end to end under Robolectric: find starts a Renderer at the address in the
 * ssdp.address property and searches until the module lists it, and the tests then control it in
 * two ways. call reaches a jsmethod_ by reflection and waits for its first reply, while result
 * calls the DLNADeviceManager singleton directly and waits for its IResult. The manager's device
 * list outlives each test, and its indices are the xh values the module takes. find keeps a single
 * renderer field, which tearDown stops.
 */
package com.dorrobex.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.dlna.manager.DLNADeviceManager;
import com.android.dlna.player.control.IController;
import com.dorrobex.host.Replies;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.cybergarage.upnp.Device;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Renderer;

@RunWith(RobolectricTestRunner.class)
public class DlnaModuleTest {

    private static final String URL = "http://127.0.0.1:8000/a.mp4";

    /**
     * The xh the module reports is an index into this list, as play(getDeviceList().get(xh), ...)
     * below relies on.
     */
    private final DLNADeviceManager manager = DLNADeviceManager.getInstance();
    private DlnaModule module;
    private Renderer renderer;

    @Before
    public void setUp() {
        module = new DlnaModule(Replies.webView());
    }

    @After
    public void tearDown() {
        // Tests that never call find have no renderer to stop.
        if (renderer != null) {
            renderer.stop();
        }
    }

    /** Starts a renderer where ssdp.address points, searches, and gives its xh in the list. */
    private int find(String name, int mediaSeconds) throws Exception {
        // ssdp.address comes from the build's system properties; a timeOut of 1 keeps the search
        // short.
        renderer = new Renderer(name, System.getProperty("ssdp.address"), mediaSeconds).start();
        Replies search = new Replies("{\"timeOut\":1}");
        module.jsmethod_startSearch(search);
        // The first reply only announces the start; later replies may or may not carry a data
        // list, followed by onFinished.
        assertEquals("onStarted", search.ret(1).getString("evenType"));
        JSONArray list = null;
        // Starts at reply 2 and keeps going while no list has come or the reply is not onFinished,
        // so the last list seen wins; each ret waits up to ten seconds for its reply.
        for (int i = 2; list == null || !"onFinished".equals(search.ret(i).getString("evenType")); i++) {
            list = search.ret(i).optJSONArray("data") == null ? list : search.ret(i).getJSONArray("data");
        }
        // The listed xh must equal the list position, since startDLNA looks the device up by that
        // index.
        for (int xh = 0; xh < list.length(); xh++) {
            if (list.getJSONObject(xh).getString("name").equals(name)) {
                assertEquals(xh, list.getJSONObject(xh).getInt("xh"));
                return xh;
            }
        }
        throw new AssertionError(name + " not listed in " + list);
    }

    private JSONObject call(String method, String param) throws Exception {
        Replies replies = new Replies(param);
        // Reflection lets one helper reach any jsmethod_ by name; the whole first reply comes
        // back, with ret, err and delete.
        DlnaModule.class.getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(module, replies);
        return replies.await(1);
    }

    /** Calls the manager and waits for its IResult: the value, or "error: msg". */
    private Object result(Consumer<IController.IResult> control) throws Exception {
        // A copy-on-write list lets the callback add from any thread while the test thread polls
        // it.
        List<Object> got = new CopyOnWriteArrayList<>();
        control.accept(new IController.IResult() {
            @Override
            public void onSuccess(Object result) {
                got.add(result);
            }

            @Override
            public void onError(String error) {
                got.add("error: " + error);
            }
        });
        Replies.runUntil(() -> !got.isEmpty());
        // Only the first outcome counts; if none came within runUntil's ten seconds the list is
        // empty and get(0) throws.
        return got.get(0);
    }

    @Test
    public void searchListsTheRendererOnceAndStopSearchEndsEarly() throws Exception {
        int xh = find("Search room", 300);
        int named = 0;
        for (Device device : manager.getDeviceList()) {
            // Counting devices by friendly name shows that a renderer found by a search appears in
            // the list only once.
            named += device.getFriendlyName().equals("Search room") ? 1 : 0;
        }
        assertEquals(1, named);
        assertTrue(xh >= 0);

        Replies search = new Replies("{\"timeOut\":600}");
        module.jsmethod_startSearch(search);
        // A 600-second search could not reach onFinished within the ten seconds each ret waits, so
        // the loop below ends only if stopSearch ended it early.
        assertTrue(call("stopSearch", "{}").getJSONObject("ret").getBoolean("status"));
        int i = 2;
        while (!"onFinished".equals(search.ret(i).getString("evenType"))) {
            i++;
        }

        // after a stop, a new search, started while another still runs, finds a new renderer
        module.jsmethod_startSearch(new Replies("{\"timeOut\":600}"));
        // find keeps one renderer field for tearDown, so the first renderer is stopped here before
        // find starts the second.
        renderer.stop();
        find("Second room", 300);
    }

    @Test
    public void castsAndControlsTheRenderer() throws Exception {
        int xh = find("Living room", 300);
        // Events arrive as preparing and then play; the duration and volume follow in either
        // order.
        Replies events = new Replies("{}");
        module.jsmethod_addEventListener(events);
        JSONObject cast = call("startDLNA", "{\"xh\":" + xh + ",\"url\":\"" + URL + "\"}");
        assertTrue(cast.getJSONObject("ret").getBoolean("status"));
        assertEquals("onPreparing", events.ret(1).getString("evenType"));
        assertEquals("onPlay", events.ret(2).getString("evenType"));
        // Replies 3 and 4 come in no fixed order, so both are joined and searched for the duration
        // and volume text.
        List<String> after = List.of(events.ret(3).toString(), events.ret(4).toString());
        assertTrue(after.toString(), after.toString().contains("\"totalTimeSeconds\":300"));
        assertTrue(after.toString(), after.toString().contains("\"volume\":50"));
        // Transport states come back as codes, per the table in convertsTimesAndStates: 2 is
        // PLAYING, and after the pause below, 4 is PAUSED_PLAYBACK.
        assertEquals(2, result(manager::getTransportState));

        assertTrue(call("pause", "{}").getJSONObject("ret").getBoolean("status"));
        assertEquals(4, result(manager::getTransportState));
        // process is the target in seconds, and getPosition then reads back the same 126.
        assertTrue(call("seek", "{\"process\":126}").getJSONObject("ret").getBoolean("status"));
        assertEquals(126, call("getPosition", "{}").getJSONObject("ret").getInt("position"));
        assertTrue(call("resume", "{}").getJSONObject("ret").getBoolean("status"));
        assertTrue(call("volume", "{\"volume\":30}").getJSONObject("ret").getBoolean("status"));
        assertEquals(30, result(manager::getVolume));
        assertEquals(300, call("getDuration", "{}").getJSONObject("ret").getInt("duration"));
        // setMute succeeds with a null value, while getMute answers with the Boolean.
        assertEquals(null, result(r -> manager.setMute(true, r)));
        assertEquals(true, result(manager::getMute));

        assertTrue(call("playUrl", "{\"url\":\"http://127.0.0.1:8000/b.mp4\"}").getJSONObject("ret").getBoolean("status"));
        // After playUrl, previous and next each succeed once; a second next fails, and result
        // turns the manager's message into "error: " plus the text.
        assertEquals(null, result(manager::previous));
        assertEquals(null, result(manager::next));
        assertEquals("error: 跳转下一个失败", result(manager::next));

        assertTrue(call("stopDLNA", "{}").getJSONObject("ret").getBoolean("status"));
        // After stopDLNA the module still answers pause, but with status false and the error
        // message under err.
        JSONObject late = call("pause", "{}");
        assertEquals(false, late.getJSONObject("ret").getBoolean("status"));
        assertEquals("暂停播放失败", late.getJSONObject("err").getString("msg"));
        // 8 is the code formatTransportState gives for CUSTOM or a null state.
        assertEquals(8, result(manager::getTransportState));

        // stop must accept a null IResult; play then casts again to the same device by its list
        // index, and the state returns to 2.
        manager.stop(null);
        assertEquals(null, result(r -> manager.play(manager.getDeviceList().get(xh), URL, r)));
        assertEquals(2, result(manager::getTransportState));
    }

    @Test
    public void checksTheCastBeforeItPlays() throws Exception {
        // The manager's own list is emptied in place to reach the no-device error, then refilled,
        // since the singleton cannot be replaced.
        List<Device> devices = manager.getDeviceList();
        List<Device> kept = new ArrayList<>(devices);
        devices.clear();
        assertEquals("没有发现设备", call("startDLNA", "{\"url\":\"" + URL + "\"}").getJSONObject("err").getString("msg"));
        devices.addAll(kept);
        int xh = find("Check room", 300);
        // An xh equal to the list size is one past the end and, like -1, is rejected before any
        // cast.
        assertEquals("xh no find", call("startDLNA", "{\"xh\":" + devices.size() + ",\"url\":\"" + URL + "\"}")
                .getJSONObject("err").getString("msg"));
        assertEquals("xh no find", call("startDLNA", "{\"xh\":-1,\"url\":\"" + URL + "\"}").getJSONObject("err").getString("msg"));
        // An empty url is rejected both when casting and when changing the media.
        assertEquals("url no find", call("startDLNA", "{\"xh\":" + xh + ",\"url\":\"\"}").getJSONObject("err").getString("msg"));
        assertEquals("url no find", call("playUrl", "{\"url\":\"\"}").getJSONObject("err").getString("msg"));
    }

    @Test
    public void aDurationThatTheRendererDoesNotKnowIsMinusOne() throws Exception {
        // With the renderer given 0 media seconds, getMediaDuration answers -1.
        int xh = find("No length", 0);
        assertEquals(null, result(r -> manager.play(manager.getDeviceList().get(xh), URL, r)));
        assertEquals(-1, result(manager::getMediaDuration));
    }

    @Test
    public void convertsTimesAndStates() throws Exception {
        // The two private format overloads are told apart by parameter type: String turns a time
        // into seconds, and int turns seconds into an HH:MM:SS target.
        Method toSeconds = DLNADeviceManager.class.getDeclaredMethod("format", String.class);
        Method toTarget = DLNADeviceManager.class.getDeclaredMethod("format", int.class);
        Method state = DLNADeviceManager.class.getDeclaredMethod("formatTransportState", String.class);
        toSeconds.setAccessible(true);
        toTarget.setAccessible(true);
        state.setAccessible(true);
        // 00:02:06.500 is 2×60+6 = 126, with the fraction dropped; 2:06 without hours gives the
        // same.
        assertEquals(126, toSeconds.invoke(manager, "00:02:06.500"));
        assertEquals(126, toSeconds.invoke(manager, "2:06"));
        // An empty time gives -1, the value the unknown-duration test expects.
        assertEquals(-1, toSeconds.invoke(manager, ""));
        assertEquals("00:00:45", toTarget.invoke(manager, 45));
        assertEquals("00:02:06", toTarget.invoke(manager, 126));
        // 3725 is 3600 + 2×60 + 5, so 01:02:05.
        assertEquals("01:02:05", toTarget.invoke(manager, 3725));
        String[] states = {"STOPPED", "PLAYING", "TRANSITIONING", "PAUSED_PLAYBACK", "PAUSED_RECORDING", "RECORDING",
                "NO_MEDIA_PRESENT", "CUSTOM"};
        // Codes run from 1 to 8 in the order of the states array, so states[code - 1] is the name
        // for each code.
        for (int code = 1; code <= 8; code++) {
            assertEquals(code, state.invoke(manager, states[code - 1]));
        }
        // The null is cast to Object so that invoke receives one null argument rather than a null
        // argument array.
        assertEquals(8, state.invoke(manager, (Object) null));
    }
}
