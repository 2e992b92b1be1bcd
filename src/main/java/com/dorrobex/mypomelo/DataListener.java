/*
 * Receives a DataEvent for each message dispatched to its registered route.
 */
package com.dorrobex.mypomelo;

import java.util.EventListener;

import org.json.JSONException;

public interface  DataListener extends EventListener {

    void receiveData(DataEvent ev) throws JSONException;
}
