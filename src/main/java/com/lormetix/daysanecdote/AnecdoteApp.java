/*
 * Application subclass that only passes its base context through to the platform unchanged.
 */
package com.lormetix.daysanecdote;

import android.app.Application;
import android.content.Context;

/**
 * Application class of the app.
 */
public class AnecdoteApp extends Application {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
