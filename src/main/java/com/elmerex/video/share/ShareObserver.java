/*
 * Answers every action except shareByYiXin with OK and does nothing. For that one it reads six
 * positional arguments, ints at 0 and 5 and strings between. It passes them with
 * VenusActivity.appActivity to YiXinManager; appActivity is null until VenusActivity.onCreate
 * first runs.
 */
package com.elmerex.video.share;

import com.elmerex.lib.luatojava.base.LuaContent;
import com.elmerex.lib.luatojava.base.LuaResult;
import com.elmerex.video.Util;
import com.elmerex.video.VenusActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lua's sharing: shareByYiXin [shareType, title, desc, imagePath, url, isFriendCircle] hands the
 * message to YiXin through YiXinManager.
 */
public class ShareObserver extends LuaContent {
    private static final String ACTION_ShareByYiXin = "shareByYiXin";

    @Override
    public LuaResult execute(String action, JSONArray args, String callbackId) {
        Util.Trace("ShareObserver===action =" + action);
        if (!action.equals(ACTION_ShareByYiXin)) {
            return new LuaResult(LuaResult.Status.OK, "");
        }
        try {
            YiXinManager.getInstance(VenusActivity.appActivity).shareByYiXin(args.getInt(0),
                    args.getString(1), args.getString(2), args.getString(3), args.getString(4),
                    args.getInt(5));
            return new LuaResult(LuaResult.Status.OK);
        } catch (JSONException e) {
            // A missing argument, or a non-number at index 0 or 5, fails before the share call, so
            // nothing is shared and the answer is status 1.
            return new LuaResult(LuaResult.Status.JSON_EXCEPTION);
        }
    }
}
