/*
 * Runnable that sends pending statistics through BaseSender when the network is reachable, then
 * clears the sender's sending flag.
 */
package com.baidu.android.pushservice.statistics;

import com.baidu.android.pushservice.util.NetworkUtils;
import com.baidu.android.pushservice.log.LogUtil;

class NetworkSendTask implements Runnable {
    final BaseSender sender;
    final boolean force;

    NetworkSendTask(BaseSender sender, boolean force) {
        this.sender = sender;
        this.force = force;
    }


    @Override
    public void run() {
        if (!NetworkUtils.isNetworkAvailable(sender.context)) {
            LogUtil.d("Statistics-BaseSender", "Network is not reachable!");
        } else {
            BaseSender.doSend(sender , force);
            // The flag is cleared only after a send attempt, so while offline it keeps its earlier
            // value.
            sender.sending = false;
        }
    }

}
