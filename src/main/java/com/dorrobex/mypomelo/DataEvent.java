/*
 * Wraps one JSON message for delivery to a route's listener; the message is fixed at construction,
 * and getMessage returns that same object.
 */
package com.dorrobex.mypomelo;

import java.util.EventObject;

import org.json.JSONObject;

/**
 * One pushed or status message, handed to the DataListener of its route.
 */
public class DataEvent extends EventObject {

    private final JSONObject message;

    public DataEvent(Object source, JSONObject message) {
        super(source);
        this.message = message;
    }

    public JSONObject getMessage() {
        return message;
    }
}
