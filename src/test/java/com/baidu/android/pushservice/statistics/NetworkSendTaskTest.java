/*
 * Runs NetworkSendTask twice on one BaseSender whose package-visible fields are set by hand. With
 * Robolectric's default network it sends once and clears sending. With no active network it sends
 * nothing, leaves sending set and logs why.
 */
package com.baidu.android.pushservice.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push statistics go out only while the network is up. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSendTaskTest {

    @Test
    public void sendsWhenTheNetworkIsUpAndNotWhenDown() {
        Context app = RuntimeEnvironment.getApplication();
        BaseSender sender = new BaseSender();
        sender.context = app;
        sender.sending = true;

        new NetworkSendTask(sender, true).run();
        assertEquals(1, sender.sent);
        assertFalse(sender.sending);

        sender.sending = true;
        // A null active network is how the shadow ConnectivityManager reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new NetworkSendTask(sender, true).run();
        // Still 1: the second run sent nothing.
        assertEquals(1, sender.sent);
        assertTrue(sender.sending);
        assertTrue(ShadowLog.getLogsForTag("Statistics-BaseSender").stream()
                .anyMatch(log -> log.msg.equals("Network is not reachable!")));
    }
}
