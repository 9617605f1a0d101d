/*
 * Stand-in for the face SDK, a camera and identity check device that can't be had here. Its camera
 * frame is the image file that the system property faceid.frame names: a capture hands that file's
 * bytes to the listener as the captured image. With no such file, or with no identity to check a
 * face against, it reports onSDKUsingFail.
 */
package com.gzt.faceid5sdk;

import android.content.Context;
import android.text.TextUtils;

import com.gzt.faceid5sdk.listener.ResultListener;
import com.oliveapp.face.livenessdetectorsdk.utilities.algorithms.DetectedRect;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DetectionAuthentic {

    private final ResultListener listener;

    private DetectionAuthentic(ResultListener listener) {
        this.listener = listener;
    }

    public static DetectionAuthentic getInstance(Context context, ResultListener listener) {
        return new DetectionAuthentic(listener);
    }

    /** @param side 0 for the card's front, 1 for its back */
    public void autenticateToCaptureIdCard(Context context, int side) {
        byte[] frame = readFrame();
        if (frame != null) {
            listener.onIDCardImageCaptured(frame, new DetectedRect());
        }
    }

    public void autenticateToCaptureAction(Context context, String idCode, String name) {
        if (TextUtils.isEmpty(idCode) || TextUtils.isEmpty(name)) {
            listener.onSDKUsingFail("身份信息不完整", "1002");
            return;
        }
        byte[] frame = readFrame();
        if (frame != null) {
            listener.onFaceImageCaptured(frame);
        }
    }

    private byte[] readFrame() {
        String path = System.getProperty("faceid.frame");
        try {
            if (path != null && new File(path).isFile()) {
                return Files.readAllBytes(new File(path).toPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        listener.onSDKUsingFail("无法打开相机", "1001");
        return null;
    }
}
