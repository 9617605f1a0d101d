/*
 * Runs one HTTP GET or POST on a new worker thread and reports the outcome to an
 * HttpRequestListener. requestGet or requestPost stores the URL, parameters, listener and listener
 * ID in fields, then starts a thread that executes run(). run() retries through BaseHttpRequest
 * and turns the response into a Message carrying a HttpRequestError code and the body text.
 * mHandler delivers that message on the Looper of the thread that built this object, where
 * isRunning is cleared and the listener is called. tryCancel() drops the listener and sets a
 * volatile flag that run() checks between attempts and before reporting.
 */
package com.elmerex.homeplugin.http;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public class AsyncHttpRequest implements Runnable
{
    /**
     * 连接重试次数
     */
    private int mConnRetryCount = 2;

    /**
     * 连接超时时间
     */
    private int mConnTimeOut = 3000;

    /**
     * 设置连接重试
     * 
     * @param connRetryCount
     *            连接重试次数
     */
    public void setConnRetryCount(int connRetryCount)
    {
        this.mConnRetryCount = connRetryCount;
    }

    /**
     * 设置连接超时时间
     * 
     * @param t
     *            超时时间，单位ms
     */
    public void setConnTimeOut(int t)
    {
        this.mConnTimeOut = t;
    }

    /**
     * 方法名
     */
    private String method;

    // post方式，默认值
    private static final String GET = "get";

    private static final String POST = "post";

    /**
     * 请求的目标URL 请求的参数信息 基本方便请求
     */
    private String requestUrl;

    /**
     * Only requestPost sets this; a GET never reads it.
     */
    private List<NameValuePair> requestParams;

    private BaseHttpRequest baseRequest;

    /**
     * 当前方法是否运行（启动）
     */
    private boolean isRunning;

    /**
     * 当前线程
     */
    private Thread currentThread;

    /**
     * 是否尝试取消请求
     */
    private volatile boolean tryCancel;

    /**
     * 当前方法是否运行，外部调用
     */
    public boolean isRunning()
    {
        return this.isRunning;
    }

    /**
     * 获取请求的监听器
     */
    private HttpRequestListener requestListener;

    /**
     * 当前的监听ID
     */
    private int mListenerId;

    /**
     * Get请求
     * 
     * @param listener
     *            相应监听器，一个监听器可能监听多个请求
     * @param listenerId
     *            监听器ID
     * @param url
     *            请求目标URL
     */
    public void requestGet(HttpRequestListener listener, int listenerId, String url)
    {
        this.method = GET;
        this.requestUrl = url;
        this.requestListener = listener;
        this.mListenerId = listenerId;
        // A new thread is started for each call, and the fields above are written before start(),
        // so the worker sees them.
        currentThread = new Thread(this);
        currentThread.start();
    }

    /**
     * Post请求
     * 
     * @param listener
     *            相应监听器，一个监听器可能监听多个请求
     * @param listenerId
     *            监听器ID
     * @param url
     *            请求目标URL
     */

    public void requestPost(HttpRequestListener listener, int listenerId, String url,
            List<NameValuePair> requestParams)
    {
        this.requestUrl = url;
        this.requestParams = requestParams;
        this.requestListener = listener;
        this.mListenerId = listenerId;
        this.method = POST;
        currentThread = new Thread(this);
        currentThread.start();
    }

    /**
     * 网络请求线程
     */
    @Override
    public void run()
    {
        this.isRunning = true;
        // The flag is reset at the start of each run, so a cancel made before the thread starts
        // running is lost.
        this.tryCancel = false;
        baseRequest = new BaseHttpRequest();
        baseRequest.setConnectionTimeout(mConnTimeOut);
        // With the default count of 2, a null response on the first attempt raises nowRetryCount
        // to 1, 1 < 2 repeats, and a second null makes 2 and ends the loop.
        int nowRetryCount = 0;
        HttpResponse httpResponse = null;
        do
        {
            if (GET.equals(this.method))
            {
                httpResponse = baseRequest.requestGet(requestUrl);
            }
            else
            {
                httpResponse = baseRequest.requestPost(requestUrl, requestParams);
            }
            // A non-null response ends retrying whatever its status code; only a null response is
            // retried.
            if (httpResponse != null)
            {
                break;
            }
            nowRetryCount++;
        } while (!this.tryCancel && nowRetryCount < mConnRetryCount);
        Message msg = mHandler.obtainMessage();
        // Cancellation takes priority, so a response that arrived before tryCancel() is still
        // reported as CANCEL.
        if (this.tryCancel)
        {
            msg.what = HttpRequestError.CANCEL;
            msg.obj = null;
        }
        else if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200)
        {
            msg.what = HttpRequestError.SUCCESS;
            try
            {
                // If reading the body throws, what becomes ERROR and obj stays null.
                msg.obj = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            } catch (final ParseException e)
            {
                e.printStackTrace();
                msg.what = HttpRequestError.ERROR;
            } catch (final IOException e)
            {
                e.printStackTrace();
                msg.what = HttpRequestError.ERROR;
            }
        }
        else
        {
            msg.what = HttpRequestError.ERROR;
            msg.obj = null;
        }
        // The message goes to mHandler, so the listener runs on the handler's thread, not on this
        // worker thread.
        msg.sendToTarget();
    }

    /**
     * Handler内部类
     */
    private Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            final String responseStr = (String) msg.obj;
            isRunning = false;
            // tryCancel() nulls the listener, so a message delivered after cancelling reaches
            // nobody.
            if (requestListener != null)
            {
                requestListener.requestFinish(msg.what, mListenerId, responseStr);
            }
        }
    };

    /**
     * 取消该请求
     */
    public void tryCancel()
    {
        // The listener is cleared first so that a result already queued on mHandler is not passed
        // on after cancelling.
        this.requestListener = null;
        if (baseRequest != null)
        {
            baseRequest.cancel();
        }
        this.tryCancel = true;
        try {
            currentThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

}
