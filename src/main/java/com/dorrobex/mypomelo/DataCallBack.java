package com.dorrobex.mypomelo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Called once with the "body" of the reply whose id matches the request, or null where the reply
 * has none.
 */
public interface DataCallBack {

    void responseData(JSONObject dataEvent) throws JSONException;

}
