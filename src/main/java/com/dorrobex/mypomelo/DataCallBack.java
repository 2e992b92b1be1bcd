package com.dorrobex.mypomelo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Called once with the "body" of the reply whose id matches the request.
 */
public interface DataCallBack {

    void responseData(JSONObject dataEvent) throws JSONException;

}
