package com.elmerex.homeplugin.http;

/**
 * Called on the thread whose Looper the request's Handler was bound to.
 */
public interface HttpRequestListener {

    /**
     * 请求完成
     * 
     * @param status
     *            请求结果码，见 HttpRequestError
     * @param listenerId
     *            监听器ID号
     * @param responseStr
     *            请求返回结果
     */
    void requestFinish(int status, int listenerId, String responseStr);
}
