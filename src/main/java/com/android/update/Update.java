package com.android.update;

import android.app.Application;

/**
 * The application; getInstance() gives the running instance to code that has no context of its own.
 */
public class Update extends Application {

    private static Update instance;

    public static Update getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
