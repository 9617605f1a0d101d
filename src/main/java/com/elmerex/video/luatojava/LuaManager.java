/*
 * exec resolves the service to a cached LuaContent, parses args as a JSON array and returns the
 * content's answer as JSON text. It returns null when the content answers later; that later answer
 * goes through nativeAsyncRet to LuaEngine.asyncRet under the same callbackId.
 */
package com.elmerex.video.luatojava;

import com.elmerex.lib.luatojava.base.LuaConfig;
import com.elmerex.lib.luatojava.base.LuaContent;
import com.elmerex.lib.luatojava.base.LuaResult;
import com.elmerex.video.Util;
import com.elmerex.video.engine.LuaEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lua's way into Java: exec finds the service in Constants.wapFeatureList, creates its class once
 * and hands it the action.
 */
public class LuaManager {

    private static final LuaManager sInstance = new LuaManager();

    /**
     * Holds one instance per service for the life of the process; only getContent's lock guards
     * it, not the execute calls.
     */
    private final Map<String, LuaContent> contents = new HashMap<String, LuaContent>();

    private LuaManager() {
    }

    public static LuaManager getInstance() {
        return sInstance;
    }

    /**
     * @return the answer as JSON, or null when it comes later through nativeAsyncRet
     */
    public String exec(String service, String action, String callbackId, String args) {
        LuaContent content = getContent(service);
        if (content == null) {
            // The service name is the message, so an unknown "Foo" gives
            // {"status":2,"message":"Foo"}.
            return new LuaResult(LuaResult.Status.CLASS_NOT_FOUND_EXCEPTION, service).getJSONString();
        }
        try {
            // args must be JSON array text such as "[true]"; anything else is answered with status
            // 1 before the content runs.
            LuaResult result = content.execute(action, new JSONArray(args), callbackId);
            return result == null ? null : result.getJSONString();
        } catch (JSONException e) {
            return new LuaResult(LuaResult.Status.JSON_EXCEPTION).getJSONString();
        }
    }

    private synchronized LuaContent getContent(String service) {
        LuaContent content = contents.get(service);
        if (content != null) {
            return content;
        }
        for (LuaConfig config : Constants.wapFeatureList) {
            if (config.service.equals(service)) {
                try {
                    // Needs a public no-argument constructor; a class that is not a LuaContent
                    // fails the cast and is handled below.
                    content = (LuaContent) Class.forName(config.className).newInstance();
                    contents.put(service, content);
                } catch (Exception | LinkageError e) {
                    // The failure is not cached, so the next call tries to load the class again;
                    // meanwhile content stays null and exec answers status 2.
                    Util.Trace("LuaManager: no class for " + service + ": " + e);
                }
                // The first entry with a matching name wins.
                return content;
            }
        }
        return null;
    }

    public void nativeAsyncRet(String callbackId, String result) {
        LuaEngine.asyncRet(callbackId, result);
    }
}
