/*
 * Stand-in for the push SDK's statistics sender (the push server can't be had here). doSend stands
 * for the push server's side: it takes the statistics and counts the sends.
 */
package com.baidu.android.pushservice.statistics;

import android.content.Context;

import com.baidu.android.pushservice.log.LogUtil;

public class BaseSender {
    Context context;
    volatile boolean sending;
    int sent;

    static void doSend(BaseSender sender, boolean force) {
        sender.sent++;
        LogUtil.d("Statistics-BaseSender", "sent statistics #" + sender.sent + (force ? " (forced)" : ""));
    }
}
