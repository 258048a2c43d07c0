package com.zenrato.printekprint;

import android.app.Application;
import android.content.Context;

/**
 * Application class named in the manifest. Keeps the application context for classes that have
 * none of their own, such as BluetoothConnect's handler.
 */
public class App extends Application {

    private static Context m_context;

    @Override
    public void onCreate() {
        super.onCreate();
        m_context = getApplicationContext();
    }

    public static Context getContext() {
        return m_context;
    }
}
