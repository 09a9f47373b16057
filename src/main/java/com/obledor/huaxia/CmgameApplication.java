/*
 * Loads the native library "megjb" when the application process creates its Application object,
 * before any activity starts.
 */
package com.obledor.huaxia;

import android.app.Application;

public class CmgameApplication extends Application {
    @Override
    public void onCreate() {
        System.loadLibrary("megjb");
    }
}
