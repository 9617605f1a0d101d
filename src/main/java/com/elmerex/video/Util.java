/*
 * Sends debug messages to the Android log under the tag Venus.
 */
package com.elmerex.video;

import android.util.Log;

public class Util {
    private static final String TAG = "Venus";

    public static void Trace(String msg) {
        Log.d(TAG, msg);
    }
}
