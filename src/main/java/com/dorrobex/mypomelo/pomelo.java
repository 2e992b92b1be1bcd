/*
 * Bridges web-view module calls to one socket.io connection that uses a pomelo-style message
 * format. init_sync creates the socket and turns its lifecycle events into synthetic system
 * messages. Raw "message" frames pass through onMessage, either to a reply callback keyed by
 * request id or to route listeners. sendMessage and request take a fresh id, store the callback in
 * cbs and send a Protocol-encoded frame, and the reply carrying that id invokes the callback and
 * removes it. Every field is static, so all module instances share one socket and one set of
 * listener maps, and connect, on, off and sendMessage report errno -1 while no socket exists.
 */
package com.dorrobex.mypomelo;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class pomelo extends UZModule {

    private static final String JSONARRAY_FLAG = "[";
    /**
     * Last id handed out. It is only incremented while holding the cbs lock, so concurrent
     * requests get distinct ids, and the first id is 1.
     */
    private static int reqId = 0;

    private static String socket_url = "";
    private static Manager mManager;
    private static Socket mSocket;
    /**
     * Pending reply callbacks by request id. Entries may hold a null callback (for inform, or a
     * request without one); processMessage removes the entry when the reply arrives.
     */
    private static Map<Integer, DataCallBack> cbs = Collections.synchronizedMap(new HashMap<Integer, DataCallBack>());
    /**
     * Route listeners for server pushes, which emit also consults for system messages. on()
     * replaces the whole list, so each route holds one listener at a time.
     */
    private static Map<String, List<DataListener>> listeners = new HashMap<>();
    private static Map<Integer, DataCallBack> systemcbs = new HashMap<>();
    /**
     * Lifecycle route names mapped to the listener that onSystem stored for them.
     */
    private static Map<String, List<DataListener>> systemlisteners = new HashMap<>();

    public pomelo(UZWebView webView) {
        super(webView);
    }

    /**
     * 连接socket with callback
     */
    public ModuleResult jsmethod_init_sync(final UZModuleContext moduleContext) throws URISyntaxException, JSONException {
        String url = moduleContext.optString("url");
        IO.Options opts = new IO.Options();
        // The websocket transport is listed first, with HTTP long-polling as the fallback.
        opts.transports = new String[]{"websocket", "polling"};


        // A repeated init replaces the existing connection instead of opening a second one. The
        // listener maps are not cleared, so earlier registrations still apply to the new socket.
        if (mSocket != null) {
            mManager = null;
            mSocket.disconnect();
            mSocket = null;
        }
        try {
            JSONObject ret = new JSONObject();
            ret.put("errno", 0);
            ret.put("message", "正在连接");
            // A malformed url makes IO.socket throw URISyntaxException, which the catch below
            // turns into errno -1.
            mSocket = IO.socket(url, opts);
            mManager = mSocket.io();
            socket_url = url;
            mSocket.connect();
            //socket监听
            mSocket.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    onMessage((String) args[0]);
                }
            }).on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    JSONObject response = new JSONObject();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("status", "connected");
                        data.put("message", "socket已连接");
                        response.put("route", "connected");
                        response.put("data", data);
                        processSystemMessage(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }).on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    JSONObject response = new JSONObject();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("status", "disconnect");
                        // The first argument is the disconnect reason, stored as text.
                        data.put("message", args[0].toString());
                        response.put("route", "disconnect");
                        response.put("data", data);
                        processSystemMessage(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    JSONObject response = new JSONObject();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("status", "error");
                        // The error argument is stored as is, not converted with toString like the
                        // other handlers do.
                        data.put("message", args[0]);
                        response.put("route", "error");
                        response.put("data", data);
                        processSystemMessage(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }).on("reconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    JSONObject response = new JSONObject();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("status", "reconnect");
                        data.put("message", args[0].toString());
                        response.put("route", "reconnect");
                        response.put("data", data);
                        processSystemMessage(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }).on("connecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    JSONObject response = new JSONObject();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("status", "connecting");
                        data.put("message", "重连中");
                        response.put("route", "connecting");
                        response.put("data", data);
                        processSystemMessage(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).on("reconnect_attempt", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    JSONObject response = new JSONObject();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("status", "reconnectAttempt");
                        data.put("message", "重连中");
                        response.put("route", "reconnectAttempt");
                        response.put("data", data);
                        processSystemMessage(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // errno 0 only means connecting has started; completion is signalled later through the
            // "connected" system route.
            moduleContext.success(ret, true);
            return new ModuleResult(ret);
        } catch (URISyntaxException e) {
            JSONObject ret = new JSONObject();
            ret.put("errno", -1);
            ret.put("message", e);
            moduleContext.success(ret, true);
            return new ModuleResult(ret);
        }


    }

    /**
     * Restarts the socket made by init_sync. After disconnect_sync this returns errno -1, because
     * that call discards the socket.
     */
    public ModuleResult jsmethod_connect_sync(UZModuleContext moduleContext) throws URISyntaxException, JSONException {
        if (mSocket == null) {
            JSONObject ret = new JSONObject();
            ret.put("errno", -1);
            ret.put("message", "socket没有初始化");
            moduleContext.success(ret, true);
            return new ModuleResult(ret);
        }
        mSocket.connect();
        JSONObject ret = new JSONObject();
        ret.put("errno", 0);
        ret.put("message", "正在连接");
        moduleContext.success(ret, true);
        return new ModuleResult(ret);
    }

    /**
     * Reads one string meta-data entry from the named package's manifest. An unknown package
     * throws NameNotFoundException out of the method.
     */
    public ModuleResult jsmethod_getMeta_sync(UZModuleContext moduleContext) throws URISyntaxException, JSONException, PackageManager.NameNotFoundException {

        String meta = moduleContext.optString("meta");
        String packageName = moduleContext.optString("packageName");
        ApplicationInfo appInfo = this.activity().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        String msg = appInfo.metaData == null ? null : appInfo.metaData.getString(meta);
        JSONObject ret = new JSONObject();
        // org.json drops the key when the value is null, so a missing meta key, or a manifest with
        // no meta-data, yields no "value".
        ret.put("value", msg);
        moduleContext.success(ret, true);
        return new ModuleResult(ret);

    }

    /**
     * socket广播监听callback
     */
    public void jsmethod_on(final UZModuleContext moduleContext) throws URISyntaxException, JSONException {

        // The six lifecycle names go to the system map and deliver the event's "data". Any other
        // route is treated as a server push and delivers its "body". The same context keeps
        // receiving every later message on that route.
        String route = moduleContext.optString("route");
        if (mSocket == null) {
            JSONObject ret = new JSONObject();
            ret.put("errno", -1);
            ret.put("message", "socket没有初始化");
            moduleContext.success(ret, true);
            return;
        }
        // These names must match the routes built in init_sync's handlers; a misspelled lifecycle
        // name would be registered as an ordinary push route.
        if (findStr(new String[]{"connected", "disconnect", "error", "connecting", "reconnect", "reconnectAttempt"}, route)) {
            // onSystem replaces any earlier listener for this route, so only the latest context
            // receives it.
            this.onSystem(route, new DataListener() {
                @Override
                public void receiveData(DataEvent event) {
                    JSONObject data = event.getMessage().optJSONObject("data");
                    moduleContext.success(data, false);
                }
            });
        } else {
            this.on(route, new DataListener() {
                @Override
                public void receiveData(DataEvent event) {
                    JSONObject body = event.getMessage().optJSONObject("body");
                    moduleContext.success(body, false);
                }
            });

        }

    }

    /**
     * 取消socket广播监听callback
     */
    public ModuleResult jsmethod_off_sync(final UZModuleContext moduleContext) throws URISyntaxException, JSONException {

        String route = moduleContext.optString("route");
        // When "all" is true, every route listener is removed and "route" is ignored.
        boolean all = moduleContext.optBoolean("all");
        if (mSocket == null) {
            JSONObject ret = new JSONObject();
            ret.put("errno", -1);
            ret.put("message", "socket没有初始化");
            moduleContext.success(ret, true);
            return new ModuleResult(ret);
        }
        // Only listeners stored by on() are affected; system listeners registered through onSystem
        // stay in place.
        this.off(route, all);
        JSONObject ret = new JSONObject();
        ret.put("errno", 0);
        ret.put("message", "删除成功");
        moduleContext.success(ret, true);
        return new ModuleResult(ret);


    }


    /**
     * socket request callback
     */
    public void jsmethod_sendMessage(final UZModuleContext moduleContext) throws URISyntaxException, JSONException {
        String route = moduleContext.optString("route");
        // Data may be absent; filter then sends an empty object carrying only a timestamp.
        JSONObject data = moduleContext.optJSONObject("data");
        if (mSocket == null) {
            JSONObject ret = new JSONObject();
            ret.put("errno", -1);
            ret.put("message", "socket没有初始化");
            moduleContext.success(ret, true);
        } else {
            // There is no timeout. The callback waits in cbs until a frame with its id arrives,
            // then reports errno 0 with the reply body, or no body when none was sent, as "data".
            this.request(route, data, new DataCallBack() {
                @Override
                public void responseData(JSONObject dataEvent) throws JSONException {
                    JSONObject res = new JSONObject();
                    res.put("errno", 0);
                    res.put("message", "success");
                    res.put("data", dataEvent);
                    moduleContext.success(res);
                }
            });
        }
    }


    /**
     * 断开socket连接
     */
    public ModuleResult jsmethod_disconnect_sync(final UZModuleContext moduleContext) throws URISyntaxException, JSONException {
        // Dropping the socket makes later calls behave as uninitialised until init_sync runs
        // again. The listener maps are left as they are.
        socket_url = "";
        if (mSocket != null) {
            mSocket.disconnect();
            mManager = null;
            mSocket = null;
        }
        JSONObject ret = new JSONObject();
        ret.put("errno", 0);
        ret.put("message", "断开成功");
        moduleContext.success(ret, true);
        return new ModuleResult(ret);
    }

    public ModuleResult jsmethod_getSocketConnected_sync(final UZModuleContext moduleContext) throws URISyntaxException, JSONException {
        JSONObject ret = new JSONObject();
        // Without a socket, this reports not connected instead of an error.
        if (mSocket == null) {
            ret.put("connected", false);
            moduleContext.success(ret, true);
            return new ModuleResult(ret);
        }
        ret.put("connected", mSocket.connected());
        moduleContext.success(ret, true);
        return new ModuleResult(ret);
    }

    public ModuleResult jsmethod_getSocketID_sync(final UZModuleContext moduleContext) throws URISyntaxException, JSONException {
        JSONObject ret = new JSONObject();
        // Without a socket, the sid is an empty string.
        if (mSocket == null) {
            ret.put("sid", "");
            moduleContext.success(ret, true);
            return new ModuleResult(ret);
        }
        ret.put("sid", mSocket.id());
        moduleContext.success(ret, true);
        return new ModuleResult(ret);
    }

    /**
     * 消息接收
     */
    public void onMessage(String msg) {

        // A frame starting with "[" is a JSON array of messages handled one by one, such as
        // "[{...},{...}]"; anything else is parsed as a single JSON object.
        if (msg.indexOf(JSONARRAY_FLAG) == 0) {
            processMessageBatch(msg);
        } else {
            processMessage(msg);
        }

    }

    /**
     * Assumes a socket exists; jsmethod_sendMessage checks this before calling request.
     */
    private void sendMessage(int reqId, String route, JSONObject msg) {
        mSocket.send(Protocol.encode(reqId, route, msg));
    }

    /**
     * Accepts (route, msg), (route, callback) or (route, msg, callback). With two arguments, a
     * second one of any other type leaves both null, so an empty timestamped body is sent. The
     * three-argument form casts without checking.
     */
    public void request(Object... args) {
        if (args.length < 2 || args.length > 3) {
            throw new RuntimeException("the request arguments is error.");
        }

        if (!(args[0] instanceof String)) {
            throw new RuntimeException("the route of request is error.");
        }
        String route = args[0].toString();
        JSONObject msg = null;
        DataCallBack cb = null;
        if (args.length == 2) {
            if (args[1] instanceof JSONObject) {
                msg = (JSONObject) args[1];
            } else if (args[1] instanceof DataCallBack) {
                cb = (DataCallBack) args[1];
            }
        } else {

            msg = (JSONObject) args[1];
            cb = (DataCallBack) args[2];

        }
        // The timestamp is added to the caller's own object, not to a copy.
        msg = filter(msg);
        int id;
        // Taking the id and storing the callback happen together under the lock, before sending,
        // so a fast reply still finds its entry. For example, reqId 4 gives id 5, which is stored
        // and then sent.
        synchronized (cbs) {
            id = ++reqId;
            cbs.put(id, cb);
        }
        sendMessage(id, route, msg);
    }

    /**
     * Still takes an id and stores a null callback, so a reply to it is consumed silently and the
     * entry removed.
     */
    public void inform(String route, JSONObject msg) {
        request(route,msg);
    }


    private JSONObject filter(JSONObject msg) {

        if (msg == null) {
            msg = new JSONObject();
        }
        long timestamp = System.currentTimeMillis();
        try {
            // Any "timestamp" key the caller set is overwritten with the current epoch
            // milliseconds.
            msg.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;

    }

    private void processMessage(String msg) {

        try {
            JSONObject json = new JSONObject(msg);
            DataCallBack cb = null;
            // A frame with "id" is a reply to a request; one without is a server push dispatched
            // by its "route".
            if (json.has("id")) {
                int id = json.getInt("id");
                cb = cbs.get(id);
                if (cb != null) {
                    // The callback gets "body", or null when the reply has no body object.
                    cb.responseData(json.optJSONObject("body"));
                }
                // Removal also runs for ids with no callback, so inform entries do not pile up.
                cbs.remove(id);
            } else {
                // A push with no "route" throws JSONException and is logged and dropped.
                emit(json.getString("route"), json);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void processSystemMessage(JSONObject msg) {

        try {

            // System messages reach both maps: first any route listener under the same name, then
            // the listener registered through onSystem.
            emit(msg.getString("route"), msg);
            List<DataListener> eventListeners = systemlisteners.get(msg.getString("route"));

            if (eventListeners == null) {
                return;
            }
            for (DataListener l : eventListeners) {
                l.receiveData(new DataEvent(this, msg));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void processMessageBatch(String batch) {

        try {
            // A batch that does not parse, or an element that is not an object, ends processing.
            // Elements already handled keep their effect, and the remaining ones are skipped.
            JSONArray arr = new JSONArray(batch);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject msg = arr.getJSONObject(i);
                // Each element is serialised again so it follows the same path as a single
                // message.
                processMessage(msg.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void on(String event, DataListener listener) {
        // A new list replaces any existing one, so registering a route again drops its previous
        // listener.
        List<DataListener> eventListeners = new ArrayList<DataListener>();

        eventListeners.add(listener);
        listeners.put(event, eventListeners);

    }

    public void onSystem(String event, DataListener listener) {
        // Same replace-on-register rule as on(), applied to the lifecycle routes.
        List<DataListener> eventListeners = new ArrayList<DataListener>();

        eventListeners.add(listener);
        systemlisteners.put(event, eventListeners);

    }

    public void off(String event, Boolean all) {
        // Clearing the whole map removes every route listener, not just the given route.
        if (all) {
            listeners.clear();
        } else {
            // Removes the entry whose key equals event; a route that was never registered changes
            // nothing.
            Iterator<String> it = listeners.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (key.equals(event)) {
                    it.remove();
                }
            }
        }


    }

    private void emit(String event, JSONObject msg) throws JSONException {
        List<DataListener> eventListeners = listeners.get(event);

        // A route with no listener drops the message silently.
        if (eventListeners == null) {
            return;
        }

        for (DataListener l : eventListeners) {

            l.receiveData(new DataEvent(this, msg));

        }
    }


    /**
     * Exact, case-sensitive match. A null field gives false, because String.equals(null) is false.
     */
    public boolean findStr(String[] arrays, String field) {
        for (String str : arrays) {
            if (str.equals(field)) {
                return true;
            }
        }
        return false;

    }
}
