package com.elmerex.lib.luatojava.base;

import org.json.JSONArray;

/**
 * A feature that Lua may call. LuaManager creates one instance for each service of
 * Constants.wapFeatureList and hands it every action of that service.
 */
public abstract class LuaContent {

    /**
     * @return the answer at once, or null when the answer comes later through
     *         LuaManager.nativeAsyncRet with callbackId
     */
    public abstract LuaResult execute(String action, JSONArray args, String callbackId);
}
