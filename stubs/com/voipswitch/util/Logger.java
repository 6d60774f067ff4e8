/*
 * Replacement for the logger of the outside VoIP SDK, which can't be had here: it writes each
 * message to the Android log.
 */
package com.voipswitch.util;

import android.util.Log;

public final class Logger{
    private static final String TAG = "SipService";

    private Logger(){
    }

    public static void error(String message){
        Log.e(TAG, message);
    }

    public static void debug(String message){
        Log.d(TAG, message);
    }
}
