/*
 * Bridges Lua actions to the gesture-password screens. execute stores the caller's callback id in
 * a static field and launches GestureEditActivity or GestureVerifyActivity from
 * VenusActivity.appActivity. Those screens report back later by calling the public static sendMsg
 * with one of the public message codes. The static Handler maps each code to its stored callback
 * id and passes the string to LuaManager.nativeAsyncRet. A callback id stays set until the same
 * action is called again, so each call replaces the previous listener.
 */
package com.elmerex.video.gesture;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.elmerex.lib.luatojava.base.LuaContent;
import com.elmerex.lib.luatojava.base.LuaResult;
import com.elmerex.video.Util;
import com.elmerex.video.VenusActivity;
import com.elmerex.video.luatojava.LuaManager;

import org.json.JSONArray;
import org.json.JSONException;

public class GestureObserver extends LuaContent {
    // mdb 宏定义
    private static final String ACTION_SetListen = "setListen";
    private static final String ACTION_SetLockPattern = "setLockPattern";
    private static final String ACTION_VerifyLockPattern = "verifyLockPattern";
    private static final String ACTION_ReSetLockPattern = "reSetLockPattern";

    //常量
    public static final String CameraInfo = "CameraInfo";

    private static GestureObserver instance = null;
    //回调id
    public static String htslisten = null;
    public static String setlisten = null;
    public static String verifylisten = null;
    public static String logintokenlisten = null;
    //通信值
    private final static String TAG = "CloseliObserver";
    /**
     * Codes the screens report with: Imessage_id reaches setlisten and logintoken_id reaches
     * logintokenlisten. login_id reaches verifylisten, and GestureVerifyActivity sends
     * ValidationSuccess with it.
     */
    public static final int Imessage_id = 0x0101;
    public static final int login_id = 0x0102;
    public static final int logintoken_id = 0x0103;

    private VenusActivity venusHandle = null;
    private Context mContext;

    public GestureObserver() {
        super();
        mContext = VenusActivity.appActivity;
    }

    /**
     * Built during class initialisation with the no-argument constructor, so it runs on the looper
     * of the thread that first loads this class; a message whose callback id is still null is
     * dropped.
     */
    public static Handler m_Handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Imessage_id:
                    if (setlisten != null) {
                        Util.Trace(
                                "$$$setlisten !=null==" + msg.obj);
                        LuaManager.getInstance().nativeAsyncRet(setlisten,
                                new LuaResult(LuaResult.Status.OK, (String) msg.obj).getJSONString());
                    }
                    break;
                case login_id:
                    if (verifylisten != null) {
                        Util.Trace(
                                "$$$verifylisten !=null==" + msg.obj);
                        LuaManager.getInstance().nativeAsyncRet(verifylisten,
                                new LuaResult(LuaResult.Status.OK, (String) msg.obj).getJSONString());
                    }
                    break;
                case logintoken_id:
                    if (logintokenlisten != null) {

                        Util.Trace(
                                "$$$logintokenlistens !=null==" + msg.obj);

                        LuaManager.getInstance().nativeAsyncRet(logintokenlisten,
                                new LuaResult(LuaResult.Status.OK, (String) msg.obj).getJSONString());
                    }
                    break;

            }

        }
    };

    /**
     * Known actions return null because their outcome arrives later through the Handler, while an
     * unknown action returns OK with an empty string at once. verifyLockPattern stores
     * verifylisten before reading args, so with fewer than two args the listener is set,
     * JSON_EXCEPTION is returned and no screen opens.
     */
    public LuaResult execute(String action, JSONArray args, String callbackId) {
        LuaResult result = null;

        String values = "";
        Util.Trace("CloseliObserver===action =" + action);
        try {
            if (action.equals(ACTION_SetListen)) {
                htslisten = callbackId;
            } else if (action.equals(ACTION_SetLockPattern)) {
                setlisten = callbackId;
                startSetLockPattern();
            } else if (action.equals(ACTION_VerifyLockPattern)) {
                verifylisten = callbackId;

                String phoneNumber = args.getString(0);
                String checkPass = args.getString(1);
                startVerifyLockPattern(phoneNumber, checkPass);
            } else if (action.equals(ACTION_ReSetLockPattern)) {
                values = args.getString(0);

            } else {
                result = new LuaResult(LuaResult.Status.OK, values);
                return result;
            }

        } catch (JSONException e) {
            result = new LuaResult(LuaResult.Status.JSON_EXCEPTION);
        }
        return result;
    }

    /**
     * Public so the gesture activities can report results; the pooled Message carries the code in
     * what and the string in obj.
     */
    public static void sendMsg(int messageid, String obj) {
        Message msg = m_Handler.obtainMessage();
        msg.what = messageid;
        msg.obj = obj;
        m_Handler.sendMessage(msg);
    }

    /**
     * Opens the pattern-setting screen with CLEAR_TOP and passes no extras.
     */
    private void startSetLockPattern() {
        Intent intent = new Intent();
        intent.setClass(mContext, GestureEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        VenusActivity.appActivity.startActivity(intent);
    }

    /**
     * 启动手势密码验证
     *
     * @param phoneNumber 用来提示是哪个账号登录
     * @param checkPass   原密码
     */
    private void startVerifyLockPattern(String phoneNumber, String checkPass) {
        Intent intent = new Intent();
        intent.setClass(mContext, GestureVerifyActivity.class);
        // close activities above an existing instance and reuse it
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // These keys must match the ones GestureVerifyActivity.obtainExtraData reads; checkPass
        // becomes the pattern that screen hands to its GestureContentView.
        intent.putExtra(GestureVerifyActivity.PARAM_PHONE_NUMBER, phoneNumber);
        intent.putExtra("CHECK_PASS", checkPass);
        VenusActivity.appActivity.startActivity(intent);
    }

}
