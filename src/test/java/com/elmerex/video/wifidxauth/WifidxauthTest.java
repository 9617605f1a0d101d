/*
 * Runs the Wifidxauth login and logout actions against a HotspotGateway started on a free port.
 * The JVM's http.proxyHost and http.proxyPort point at the gateway, so the service's HTTP requests
 * reach it whatever host they name. The gateway checks credentials against an accounts file with
 * one "user password" line. Every result comes back as an asyncRet with status 0, and success or
 * failure shows only in the message. answer() polls the engine log because the requests finish off
 * the main thread. The last test points the proxy at its own server to feed replies that break the
 * WISPr exchange.
 */
package com.elmerex.video.wifidxauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmerex.standin.HotspotGateway;
import com.elmerex.video.VenusActivity;
import com.elmerex.video.engine.LuaEngine;
import com.elmerex.video.luatojava.LuaManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Portal login and logout against the hotspot gateway stand-in, which the JVM's http proxy points at. */
@RunWith(RobolectricTestRunner.class)
public class WifidxauthTest {

    private File accounts;
    private HotspotGateway gateway;
    private LuaManager lua;

    @Before
    public void setUp() throws Exception {
        accounts = File.createTempFile("users", ".txt");
        // alice with the password secret is the only account the gateway accepts.
        Files.write(accounts.toPath(), "alice secret\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the gateway take any free port, which port() reads back.
        gateway = HotspotGateway.start(0, accounts);
        // Both properties are cleared in tearDown so that other tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.port()));
        Robolectric.setupActivity(VenusActivity.class);
        lua = LuaManager.getInstance();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        gateway.stop();
        accounts.delete();
    }

    @Test
    public void loginThenLogout() throws Exception {
        // The arguments are the user, the password and a third string; a correct pair answers
        // loginsuccess.
        assertNull(lua.exec("Wifidxauth", "wifiLogin", "in1", "[\"alice\",\"secret\",\"0\"]"));
        assertEquals("asyncRet in1 {\"status\":0,\"message\":\"loginsuccess\"}", answer("in1"));
        assertNull(lua.exec("Wifidxauth", "wifidxLogout", "out1", "[]"));
        assertEquals("asyncRet out1 {\"status\":0,\"message\":\"xiaxiansuccess\"}", answer("out1"));

        // logged out now: the gateway refuses a second logout
        lua.exec("Wifidxauth", "wifidxLogout", "out2", "[]");
        assertEquals("asyncRet out2 {\"status\":0,\"message\":\"xiaxianfail\"}", answer("out2"));
    }

    @Test
    public void wrongPasswordFailsTheLogin() throws Exception {
        lua.exec("Wifidxauth", "wifiLogin", "in2", "[\"alice\",\"wrong\",\"0\"]");
        // A wrong password still answers with status 0, but the message is loginfail.
        assertEquals("asyncRet in2 {\"status\":0,\"message\":\"loginfail\"}", answer("in2"));
    }

    @Test
    public void repliesOutsideWisprFailTheLogin() throws Exception {
        AtomicBoolean portalGivesLogin = new AtomicBoolean();
        // Binds to loopback on a free port; a backlog of 0 leaves the queue size to the system.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String self = "http://127.0.0.1:" + busy.getAddress().getPort();
        busy.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String body = "<html>busy</html>";
            // A request that goes through a proxy carries an absolute URI, so a host marks the
            // app's first probe to an outside address. It gets a 302 to /portal on this server.
            // Java's default non-proxy hosts include 127.*, so the follow-up requests to self
            // arrive direct, with no host.
            if (uri.getHost() != null) {
                exchange.getResponseHeaders().set("Location", self + "/portal");
            } else if (uri.getPath().equals("/portal") && portalGivesLogin.get()) {
                body = "<WISPAccessGatewayParam><Redirect><LoginURL>" + self + "/login</LoginURL></Redirect></WISPAccessGatewayParam>";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The status is 302 for the proxied probe and 200 for everything else.
            exchange.sendResponseHeaders(uri.getHost() != null ? 302 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        busy.start();
        System.setProperty("http.proxyPort", String.valueOf(busy.getAddress().getPort()));
        try {
            // the portal gives no login address
            lua.exec("Wifidxauth", "wifiLogin", "in3", "[\"alice\",\"secret\",\"0\"]");
            assertEquals("asyncRet in3 {\"status\":0,\"message\":\"loginfail\"}", answer("in3"));
            // the login address answers with no AuthenticationReply
            portalGivesLogin.set(true);
            lua.exec("Wifidxauth", "wifiLogin", "in4", "[\"alice\",\"secret\",\"0\"]");
            // The portal now gives a login address, but the reply from /login has no
            // AuthenticationReply, so the login still fails.
            assertEquals("asyncRet in4 {\"status\":0,\"message\":\"loginfail\"}", answer("in4"));
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            busy.stop(0);
        }
    }

    /** Waits for the engine line that answers callbackId. */
    private static String answer(String callbackId) throws InterruptedException {
        // Polls for up to 10 seconds. Each round idles the main looper to deliver posted answers,
        // scans the whole log, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : LuaEngine.received()) {
                if (line.startsWith("asyncRet " + callbackId + " ")) {
                    return line;
                }
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below only satisfies the method's declared type.
        fail("no answer for " + callbackId);
        return null;
    }
}
