/*
 * Stand-in for the push SDK's log helper: writes to the log.
 */
package com.baidu.android.pushservice.log;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
