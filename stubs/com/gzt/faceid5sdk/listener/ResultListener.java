/*
 * Stand-in for the face SDK's listener (the camera and identity check device can't be had here):
 * the three results that the device hands back to the app.
 */
package com.gzt.faceid5sdk.listener;

import com.oliveapp.face.livenessdetectorsdk.utilities.algorithms.DetectedRect;

public interface ResultListener {

    void onSDKUsingFail(String errorMessage, String errorCode);

    void onFaceImageCaptured(byte[] bytes);

    void onIDCardImageCaptured(byte[] bytes, DetectedRect detectedRect);
}
