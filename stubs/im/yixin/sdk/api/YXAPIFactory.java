/*
 * Stand-in for the YiXin share SDK (the YiXin app, which takes the shared message, can't be had
 * here). Stands for YiXin itself: it takes each request, prints it and keeps the last one.
 */
package im.yixin.sdk.api;

import android.content.Context;

public final class YXAPIFactory {

    /** The last request that YiXin took. */
    public static volatile SendMessageToYX.Req lastRequest;

    private YXAPIFactory() {
    }

    public static IYXAPI createYXAPI(Context context, final String appId) {
        return new IYXAPI() {
            private boolean registered;

            @Override
            public boolean registerApp() {
                registered = true;
                return true;
            }

            @Override
            public boolean sendRequest(SendMessageToYX.Req req) {
                if (!registered) {
                    return false;
                }
                YXMessage msg = req.message;
                System.out.println("[yixin] " + appId + " " + req.transaction + " scene=" + req.scene
                        + " title=" + msg.title + " description=" + msg.description + " "
                        + msg.messageData + " thumb=" + (msg.thumbData == null ? 0 : msg.thumbData.length) + "B");
                lastRequest = req;
                return true;
            }
        };
    }
}
