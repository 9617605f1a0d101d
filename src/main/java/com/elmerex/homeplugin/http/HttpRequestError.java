/*
 * Integer result codes that AsyncHttpRequest passes as requestFinish status.
 */
package com.elmerex.homeplugin.http;

public class HttpRequestError
{
    public static final int SUCCESS = 0;

    public static final int ERROR = 1;

    public static final int CANCEL = 2;

}
