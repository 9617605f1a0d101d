/*
 * Stand-in for the native Lua engine, which can't be had here. The app's two native calls,
 * LuaManager.nativeAsyncRet and VenusActivity.nativesendeventstring, hand their arguments to this
 * class: it prints each call as one line and keeps the lines in order, so a run can read what Lua
 * was told.
 */
package com.elmerex.video.engine;

import java.util.ArrayList;
import java.util.List;

public final class LuaEngine {

    private static final List<String> received = new ArrayList<String>();

    private LuaEngine() {
    }

    public static void asyncRet(String callbackId, String result) {
        receive("asyncRet " + callbackId + " " + result);
    }

    public static void sendEvent(int type, String value) {
        receive("event " + type + " " + value);
    }

    private static synchronized void receive(String line) {
        System.out.println("[lua] " + line);
        received.add(line);
    }

    /** The lines received so far, oldest first. */
    public static synchronized List<String> received() {
        return new ArrayList<String>(received);
    }
}
