/*
 * Defines one shared static table of LuaConfig entries. Each entry pairs a short feature name with
 * the fully qualified name of a Java class, given as a string, and a boolean flag. The table has
 * no logic of its own; other code reads it.
 */
package com.elmerex.video.luatojava;

import com.elmerex.lib.luatojava.base.LuaConfig;

public class Constants {
    /**
     * The class names are plain strings, so the compiler cannot check them, and a renamed or
     * mistyped class goes unnoticed here. Only the MapLua2Java entries pass true as the third
     * argument; every other entry passes false.
     */
    public static LuaConfig[] wapFeatureList = {
            new LuaConfig("Clutter", "com.elmerex.video.luatojava.ClutterLuaContent", false),
            new LuaConfig("ChinanetWifi", "com.elmerex.video.chinanetwifi.ChinanetWifiObserver", false),
            new LuaConfig("VideoRecord", "com.elmerex.video.videorecord.videorecord", false),
            new LuaConfig("MapLua2Java", "com.elmerex.lib.map.MapLua2Java", true),
            new LuaConfig("Util", "com.elmerex.video.luatojava.Utils", false),
            new LuaConfig("Umeng", "com.elmerex.lib.umeng.UmengObserver", false),
            new LuaConfig("Umpush", "com.elmerex.lib.umpush.UmpushObserver", false),
            new LuaConfig("Share", "com.elmerex.video.share.ShareObserver", false),
            new LuaConfig("MapLua2Java", "com.elmerex.lib.map.MapLua2Java", true),
            new LuaConfig("Webbrowser", "com.elmerex.video.webbrowser.WebBrowserObserver",false),
            new LuaConfig("Zxingp", "com.elmerex.video.zxing.ZxingObserver",false),
            new LuaConfig("Superscript", "com.elmerex.video.addnumshortcut.SuperscriptObserver",false),
            new LuaConfig("Gesture", "com.elmerex.video.gesture.GestureObserver",false),
            new LuaConfig("Baidupush", "com.elmerex.video.baidupush.BaidupushObserver",false),
            new LuaConfig("Facial", "com.elmerex.video.facialRecognition.facialObserver",false),
            new LuaConfig("Wifidxauth", "com.elmerex.video.wifidxauth.wifidxObserver",false),
    };
}
