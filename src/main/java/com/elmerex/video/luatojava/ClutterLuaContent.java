/*
 * Both actions read one boolean, commit it to the preferences, then open or close the whole
 * plug-in through PluginControl. Either action switched on opens it, and either switched off
 * closes it.
 */
package com.elmerex.video.luatojava;

import android.content.Context;
import android.content.SharedPreferences;

import com.elmerex.homeplugin.PluginControl;
import com.elmerex.lib.luatojava.base.LuaContent;
import com.elmerex.lib.luatojava.base.LuaResult;
import com.elmerex.video.VenusApplication;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lua turns the home plug-in's floating window and notification on and off. Each choice is kept in
 * the "ClutterLuaContent" preferences under the action's own name.
 */
public class ClutterLuaContent extends LuaContent {
    public static final String SHOW_FLOAT = "showFloat";
    public static final String SHOW_NOTI = "showNoti";

    @Override
    public LuaResult execute(String action, JSONArray args, String callbackId) {
        if (!action.equals(SHOW_FLOAT) && !action.equals(SHOW_NOTI)) {
            // Any other action gets the same JSON as success, {"status":0,"message":""}, and
            // changes nothing.
            return new LuaResult(LuaResult.Status.OK, "");
        }
        try {
            // A missing or non-boolean first argument throws JSONException; the answer is status 1
            // and nothing is stored.
            boolean show = args.getBoolean(0);
            SharedPreferences sp = VenusApplication.getInstance().getSharedPreferences("ClutterLuaContent",
                    Context.MODE_PRIVATE);
            // commit writes before it returns, so the value is stored before open or close is
            // called.
            sp.edit().putBoolean(action, show).commit();
            if (show) {
                PluginControl.getInstance().open();
            } else {
                PluginControl.getInstance().close();
            }
            return new LuaResult(LuaResult.Status.OK);
        } catch (JSONException e) {
            return new LuaResult(LuaResult.Status.JSON_EXCEPTION);
        }
    }
}
