/*
 * Bridges Lua actions to a face SDK that captures ID-card images and a face action, then returns
 * the results to Lua asynchronously. execute stores the caller's callback id in a static field. It
 * also stores the save path and which callback should hear of failures, then starts the SDK with
 * this object as its ResultListener. The SDK callbacks Base64-encode the captured bytes and post
 * them through sendMsg to the static Handler. The Handler picks the stored callback id for the
 * message code and passes the text to LuaManager.nativeAsyncRet. Each new capture replaces the
 * callback id and path of the one before it.
 */
package com.elmerex.video.facialRecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.elmerex.lib.luatojava.base.LuaContent;
import com.elmerex.lib.luatojava.base.LuaResult;
import com.elmerex.video.Util;
import com.elmerex.video.VenusActivity;
import com.elmerex.video.luatojava.LuaManager;
import com.gzt.faceid5sdk.DetectionAuthentic;
import com.gzt.faceid5sdk.listener.ResultListener;
import com.oliveapp.face.livenessdetectorsdk.utilities.algorithms.DetectedRect;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class facialObserver extends LuaContent implements
        ResultListener {
    // mdb 宏定义
    private static final String ACTION_SetListen = "setListen";
    private static final String ACTION_CaptureIdCard_Front = "captureIdCardFront";
    private static final String ACTION_CaptureIdCard_Back = "captureIdCardBack";
    private static final String ACTION_CaptureAction = "captureAction";

    private static facialObserver instance = null;
    //回调id
    public static String idCardlisten = null;
    public static String actionlisten = null;
    public static String faciallis = null;
    //通信值
    private final static String TAG = "facialObserver";
    /**
     * Handler message codes, each naming a stored callback: Imessage_id goes to faciallis,
     * IdCard_id to idCardlisten and Action_id to actionlisten.
     */
    private static final int Imessage_id = 0x0101;
    private static final int IdCard_id = 0x0102;
    private static final int Action_id = 0x0103;

    private VenusActivity venusHandle = null;
    private Context mContext;
    /**
     * File for the decoded ID-card image, where empty means nothing is saved; every capture action
     * overwrites it, captureAction included.
     */
    private String path = "";
    // the callback of the capture in progress, which is told of an SDK failure
    private int captureId = Action_id;
    private DetectionAuthentic authentic;

    public facialObserver() {
        super();
        // The context comes from VenusActivity.appActivity, so that field must be set before
        // construction; the SDK and the failure Toast both use it.
        mContext = VenusActivity.appActivity;
    }

    /**
     * Built during class initialisation with the no-argument constructor, so it runs on the looper
     * of the thread that first loads this class. A message whose callback id is still null is
     * dropped silently.
     */
    public static Handler m_Handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Imessage_id:
                    if (faciallis != null) {
                        Util.Trace(
                                "facialObserver===faciallis ==!=null==" + msg.obj);
                        LuaManager.getInstance().nativeAsyncRet(faciallis,
                                new LuaResult(LuaResult.Status.OK, (String) msg.obj).getJSONString());
                    }
                    break;
                case IdCard_id:
                    if (idCardlisten != null) {
                        Util.Trace(
                                "facialObserver===idCardlisten ==!=null==" + msg.obj);
                        LuaManager.getInstance().nativeAsyncRet(idCardlisten,
                                new LuaResult(LuaResult.Status.OK, (String) msg.obj).getJSONString());
                    }
                    break;
                case Action_id:
                    if (actionlisten != null) {
                        Util.Trace(
                                "$$$actionlisten !=null==" + msg.obj);
                        LuaManager.getInstance().nativeAsyncRet(actionlisten,
                                new LuaResult(LuaResult.Status.OK, (String) msg.obj).getJSONString());
                    }
                    break;
            }

        }
    };

    /**
     * The capture actions store the callback id before reading args, so with too few args the id
     * stays set while JSON_EXCEPTION is returned. On success they return null, because the real
     * result arrives later through the Handler. An unknown action returns OK with an empty string
     * at once.
     */
    public LuaResult execute(String action, JSONArray args, String callbackId) {
        LuaResult result = null;

        String values = "";
        Util.Trace("facialObserver===action =" + action);
        try {
            if (action.equals(ACTION_SetListen)) {
            } else if (action.equals(ACTION_CaptureIdCard_Front)) {
                idCardlisten = callbackId;
                String ipAddress = args.getString(0);
                String authorization = args.getString(1);
                String picPath = args.getString(2);
                path = picPath;
                captureId = IdCard_id;
                // this is passed as listener on every call so the callbacks below land here; the
                // front action passes 0 to autenticateToCaptureIdCard and the back action passes
                // 1.
                authentic = DetectionAuthentic.getInstance(mContext, this);
                authentic.autenticateToCaptureIdCard(mContext, 0);

            } else if (action.equals(ACTION_CaptureIdCard_Back)) {
                idCardlisten = callbackId;
                String ipAddress = args.getString(0);
                String authorization = args.getString(1);
                String picPath = args.getString(2);
                path = picPath;
                captureId = IdCard_id;
                authentic = DetectionAuthentic.getInstance(mContext, this);
                authentic.autenticateToCaptureIdCard(mContext, 1);

            } else if (action.equals(ACTION_CaptureAction)) {
                actionlisten = callbackId;
                String ipAddress = args.getString(0);
                String authorization = args.getString(1);
                String idCode = args.getString(2);
                String name = args.getString(3);
                String picPath = args.getString(4);
                path = picPath;
                captureId = Action_id;
                authentic = DetectionAuthentic.getInstance(mContext, this);
                authentic.autenticateToCaptureAction(mContext, idCode, name);
            } else {
                result = new LuaResult(LuaResult.Status.OK, values);
                return result;
            }

        } catch (JSONException e) {
            result = new LuaResult(LuaResult.Status.JSON_EXCEPTION);
        }
        return result;
    }

    private static void sendMsg(int messageid, String obj) {
        Message msg = m_Handler.obtainMessage();
        msg.what = messageid;
        msg.obj = obj;
        m_Handler.sendMessage(msg);
    }


    /**
     * Shows the SDK message as a Toast and sends the literal facial_fail to whichever callback
     * captureId names; for example, after captureIdCardBack it reaches idCardlisten.
     */
    @Override
    public void onSDKUsingFail(String errorMessage, String errorCode) {
        Toast toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT);
        toast.show();
        Util.Trace("errorMessage=========" + errorCode);
        sendMsg(captureId,
                "facial_fail");

    }

    /**
     * Always reported on Action_id whatever captureId holds; the image goes out as single-line
     * Base64 (NO_WRAP) and is never written to path.
     */
    @Override
    public void onFaceImageCaptured(byte[] bytes) {
        Util.Trace("img========= path" + bytes);
        String encodedImageData = Base64.encodeToString(bytes, Base64.NO_WRAP);
        Util.Trace("img========= path" + encodedImageData);
        sendMsg(Action_id,
                encodedImageData);
    }

    /**
     * idCardlisten receives two messages in order: first the Base64 image, then
     * ImageCapturedSuccess;<path>, sent only if path is non-empty and the save succeeds. What is
     * saved is a JPEG re-encoded from the decoded bitmap, not the original bytes.
     */
    @Override
    public void onIDCardImageCaptured(byte[] bytes, DetectedRect detectedRect) {
        String encodedImageData = Base64.encodeToString(bytes, Base64.NO_WRAP);
        Util.Trace("img========= path" + encodedImageData);
        sendMsg(IdCard_id,
                encodedImageData);
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (!TextUtils.isEmpty(path)) {

            saveBitmapFile(bm, path);
        }
    }

    /**
     * Writes a JPEG at quality 100, replacing any file at path, then notifies idCardlisten and
     * recycles the bitmap, so the caller must not use it afterwards. On IOException only a stack
     * trace is printed, no message is sent and the bitmap stays unrecycled.
     */
    public void saveBitmapFile(Bitmap bitmap, String path) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
            sendMsg(IdCard_id,
                    "ImageCapturedSuccess;" + path);

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
