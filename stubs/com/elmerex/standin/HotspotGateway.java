/*
 * Stand-in for a hotspot's gateway and portal (wifidxObserver logs in and out through it). As the
 * network's gateway it answers a page of any other host with a redirect to its portal carrying
 * wlanacip (its own address) and wlanuserip (the client's): point http.proxyHost and http.proxyPort
 * at it, which is how a hotspot sees the first request. Its own addresses:
 *
 *   /portal  WISPr XML: WISPAccessGatewayParam/Redirect/LoginURL
 *   /login   checks UserName ("%^9" + user), PassWord, wlanacip and wlanuserip against the accounts
 *            file ("user password", one a line) and answers AuthenticationReply: ResponseCode 50
 *            and a LogoffURL, or 100
 *   /logoff  LogoffReply: ResponseCode 150 for a client that is logged in, 255 otherwise
 *
 * Run: java -cp target/classes com.elmerex.standin.HotspotGateway <port> <accounts file>
 */
package com.elmerex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HotspotGateway implements HttpHandler {

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private final File accounts;
    private final HttpServer server;
    /** The clients logged in: wlanuserip to user. */
    private final Map<String, String> online = new ConcurrentHashMap<String, String>();

    private HotspotGateway(int port, File accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static HotspotGateway start(int port, File accounts) throws IOException {
        return new HotspotGateway(port, accounts);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("hotspot gateway on 127.0.0.1:" + args[0]);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String acIp = exchange.getLocalAddress().getAddress().getHostAddress();
        String userIp = exchange.getRemoteAddress().getAddress().getHostAddress();
        String self = "http://" + acIp + ":" + port();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StandinHttp.params(exchange);
        boolean fromClient = acIp.equals(params.get("wlanacip")) && userIp.equals(params.get("wlanuserip"));
        if (exchange.getRequestURI().getHost() != null) {
            // a page of another host, asked through the gateway
            exchange.getResponseHeaders().set("Location", self + "/portal?wlanacip="
                    + URLEncoder.encode(acIp, "UTF-8") + "&wlanuserip=" + URLEncoder.encode(userIp, "UTF-8"));
            StandinHttp.reply(exchange, 302, "text/html", "");
        } else if (path.equals("/portal")) {
            reply(exchange, "<Redirect><MessageType>100</MessageType><ResponseCode>0</ResponseCode>"
                    + "<LoginURL>" + self + "/login</LoginURL></Redirect>");
        } else if (path.equals("/login")) {
            String userName = params.get("UserName");
            String user = userName != null && userName.startsWith("%^9") ? userName.substring(3) : null;
            if (fromClient && user != null && params.get("PassWord") != null
                    && params.get("PassWord").equals(password(user))) {
                online.put(userIp, user);
                reply(exchange, "<AuthenticationReply><MessageType>120</MessageType><ResponseCode>50</ResponseCode>"
                        + "<LogoffURL>" + self + "/logoff</LogoffURL></AuthenticationReply>");
            } else {
                reply(exchange, "<AuthenticationReply><MessageType>120</MessageType>"
                        + "<ResponseCode>100</ResponseCode></AuthenticationReply>");
            }
        } else if (path.equals("/logoff")) {
            boolean loggedIn = fromClient && online.remove(userIp) != null;
            reply(exchange, "<LogoffReply><MessageType>130</MessageType><ResponseCode>"
                    + (loggedIn ? 150 : 255) + "</ResponseCode></LogoffReply>");
        } else {
            StandinHttp.reply(exchange, 404, "text/plain", "not found");
        }
    }

    private static void reply(HttpExchange exchange, String param) throws IOException {
        StandinHttp.reply(exchange, 200, "text/xml", XML + "<WISPAccessGatewayParam>" + param
                + "</WISPAccessGatewayParam>");
    }

    private String password(String user) throws IOException {
        for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && fields[0].equals(user)) {
                return fields[1];
            }
        }
        return null;
    }
}
