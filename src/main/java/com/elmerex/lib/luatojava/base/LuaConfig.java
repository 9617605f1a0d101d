/*
 * Holds, unchanged after construction, a service name, the fully qualified class that LuaManager
 * instantiates by reflection for it, and an onload flag.
 */
package com.elmerex.lib.luatojava.base;

/**
 * One entry of the feature list: the service name that Lua calls and the class that serves it.
 */
public class LuaConfig {
    public final String service;
    public final String className;
    public final boolean onload;

    public LuaConfig(String service, String className, boolean onload) {
        this.service = service;
        this.className = className;
        this.onload = onload;
    }
}
