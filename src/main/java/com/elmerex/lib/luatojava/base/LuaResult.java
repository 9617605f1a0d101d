/*
 * Builds by hand the JSON text that LuaManager hands back to Lua.
 */
package com.elmerex.lib.luatojava.base;

import org.json.JSONObject;

/**
 * The answer that Lua receives: {"status":<ordinal of Status>,"message":<text>}.
 */
public class LuaResult {

    public enum Status {
        OK,
        JSON_EXCEPTION,
        CLASS_NOT_FOUND_EXCEPTION
    }

    private final Status status;
    private final String message;

    public LuaResult(Status status) {
        this(status, "");
    }

    public LuaResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getJSONString() {
        // The ordinal is the number Lua sees (OK 0, JSON_EXCEPTION 1, CLASS_NOT_FOUND_EXCEPTION
        // 2), so reordering the enum changes it; quote escapes the message.
        return "{\"status\":" + status.ordinal() + ",\"message\":"
                + JSONObject.quote(message) + "}";
    }
}
