/*
 * Stand-in for the update server client's shared Gson holder (no registry serves it), handing on
 * to gson.
 */
package com.wetek.services.volley;

import com.google.gson.Gson;

public class GsonInstance {

    private static final GsonInstance INSTANCE = new GsonInstance();
    private final Gson gson = new Gson();

    public static GsonInstance getInstance() {
        return INSTANCE;
    }

    public Gson getGson() {
        return gson;
    }
}
