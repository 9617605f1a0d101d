/*
 * Stand-in for the YiXin share SDK (the YiXin app, which takes the shared message, can't be had
 * here). The app'"'"'s handle on YiXin.
 */
package im.yixin.sdk.api;

public interface IYXAPI {

    boolean registerApp();

    /** Hands the request to YiXin; false when the app has not registered. */
    boolean sendRequest(SendMessageToYX.Req req);
}
