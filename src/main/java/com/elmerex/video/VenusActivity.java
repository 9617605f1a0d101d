/*
 * Keeps the latest created instance in a static so code without a Context, such as ShareObserver,
 * can reach it.
 */
package com.elmerex.video;

import android.app.Activity;
import android.os.Bundle;

import com.elmerex.video.engine.LuaEngine;

/**
 * The launcher. Its screens are drawn by the Lua engine; Java sends it events through
 * nativesendeventstring.
 */
public class VenusActivity extends Activity {

    public static VenusActivity appActivity;

    public static VenusActivity getInstance() {
        return appActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every onCreate and not cleared here, so it is null before the first one.
        appActivity = this;
    }

    public void nativesendeventstring(int type, String value) {
        LuaEngine.sendEvent(type, value);
    }
}
