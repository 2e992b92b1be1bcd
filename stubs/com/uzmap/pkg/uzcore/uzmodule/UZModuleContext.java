package com.uzmap.pkg.uzcore.uzmodule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's call context (the host program, not served): the script's
 * parameters, and the callback that its success and error replies go to. "delete" true ends the
 * script callback, false keeps it for later events. The host overrides callback to hear replies.
 */
public class UZModuleContext {

    private final JSONObject param;

    public UZModuleContext(JSONObject param) {
        this.param = param == null ? new JSONObject() : param;
    }

    /**
     * The body is empty in this stub, so replies reach nothing unless a subclass overrides it; the
     * engine hands them to the script's callback.
     */
    protected void callback(JSONObject ret, JSONObject err, boolean delete) {
    }

    public String optString(String name) {
        return param.optString(name);
    }

    public String optString(String name, String fallback) {
        return param.optString(name, fallback);
    }

    public int optInt(String name) {
        return param.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return param.optInt(name, fallback);
    }

    public double optDouble(String name) {
        return param.optDouble(name);
    }

    public boolean optBoolean(String name) {
        return param.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return param.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return param.optJSONObject(name);
    }

    /**
     * The values of the JSON array under name, or null where there is none.
     */
    public List<Object> optArray(String name) {
        JSONArray array = param.optJSONArray(name);
        if (array == null) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    public void success(JSONObject ret) {
        success(ret, true);
    }

    public void success(JSONObject ret, boolean delete) {
        callback(ret, null, delete);
    }

    public void error(JSONObject err) {
        error(null, err, true);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback(ret, err, delete);
    }
}
