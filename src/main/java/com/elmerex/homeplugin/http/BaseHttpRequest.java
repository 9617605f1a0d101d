/*
 * Wraps one HttpClient that knows only the http scheme and whose connection manager holds a single
 * connection. requestGet and requestPost build the request. execute then stamps it with the
 * current connect timeout, records it in the volatile request field and blocks on client.execute.
 * cancel reads that field, so another thread can abort the call that is blocking; the aborted call
 * then ends in the IOException branch and returns null.
 */
package com.elmerex.homeplugin.http;

import java.io.IOException;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * One blocking request at a time through Apache HttpClient. A failed request gives null.
 */
public class BaseHttpRequest {

    /**
     * Plain http, one connection a request: HttpClient's SSL socket factory clashes with the
     * platform's own org.apache.http.conn.ssl classes.
     */
    private final HttpClient client = HttpClients.custom()
            .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
            .build();

    /**
     * Connect timeout in milliseconds for the next requests; left at 0, HttpClient applies no
     * connect timeout, and no read timeout is ever set here.
     */
    private int connectionTimeout;

    /**
     * The last request handed to execute; it is never reset, so after a call ends it still names
     * the finished request.
     */
    private volatile HttpRequestBase request;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public HttpResponse requestGet(String url) {
        return execute(new HttpGet(url));
    }

    /** A null list posts no body. */
    public HttpResponse requestPost(String url, List<NameValuePair> params) {
        HttpPost post = new HttpPost(url);
        if (params != null) {
            post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
        }
        return execute(post);
    }

    /** Aborts the request in flight, if any. */
    public void cancel() {
        HttpRequestBase current = request;
        if (current != null) {
            current.abort();
        }
    }

    private HttpResponse execute(HttpRequestBase req) {
        req.setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout).build());
        request = req;
        try {
            // The response comes back with its entity unread; the manager owns one connection, so
            // that entity should be consumed or closed before the next request.
            return client.execute(req);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
