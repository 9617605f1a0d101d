/*
 * Stand-in for the business-hall server that PluginControl asks under BASE_URL (point the system
 * property palmhall.baseUrl at it). It answers api_getFeeType.action, api_entry.action (serviceCode
 * FUNC02006) and api_getFlow.action under /palmhall/client/base/ from an accounts file, one account
 * a line:
 *
 *   serviceNumber sessionId feeType usableBalance consumeFee dataUsedMB dataTotalMB
 *
 * The file is read at each request. A known number whose c_sessionID matches and whose c_encrypt is
 * md5(md5(c_clientID + salt)) gets {"resultCode":0,"resultData":...}; anything else gets
 * {"resultCode":1,"resultMsg":...}.
 *
 * Run: java -cp target/classes com.elmerex.standin.PalmHallServer <port> <accounts file>
 */
package com.elmerex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class PalmHallServer implements HttpHandler {

    static final String PREFIX = "/palmhall/client/base/";
    /** The salt that PluginControl puts after c_clientID. */
    static final String SALT = "YOUR_CLIENT_SALT";

    private final File accounts;
    private final HttpServer server;

    private PalmHallServer(int port, File accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this);
        server.start();
    }

    public static PalmHallServer start(int port, File accounts) throws IOException {
        return new PalmHallServer(port, accounts);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("business-hall server on http://127.0.0.1:" + args[0] + PREFIX);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = StandinHttp.params(exchange);
        String number = params.get(action.equals("api_getFeeType.action") ? "serviceNbr" : "service_nbr");
        String[] account = find(number);
        String answer;
        if (account == null || !account[1].equals(params.get("c_sessionID"))
                || !md5(md5(params.get("c_clientID") + SALT)).equals(params.get("c_encrypt"))) {
            answer = fail("session invalid");
        } else if (action.equals("api_getFeeType.action")) {
            answer = ok(quote(account[2]));
        } else if (action.equals("api_entry.action") && "FUNC02006".equals(params.get("serviceCode"))) {
            answer = ok("{\"usable_balance\":" + quote(account[3]) + ",\"consume_fee\":" + quote(account[4]) + "}");
        } else if (action.equals("api_getFlow.action")) {
            double used = Double.parseDouble(account[5]);
            double total = Double.parseDouble(account[6]);
            answer = ok("{\"used\":" + quote(account[5]) + ",\"total\":" + quote(account[6])
                    + ",\"usedPercent\":" + quote(String.valueOf(Math.round(used * 100 / total))) + "}");
        } else {
            answer = fail("unknown service " + action);
        }
        StandinHttp.reply(exchange, 200, "application/json", answer);
    }

    private String[] find(String number) throws IOException {
        for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 7 && !fields[0].startsWith("#") && fields[0].equals(number)) {
                return fields;
            }
        }
        return null;
    }

    private static String ok(String resultData) {
        return "{\"resultCode\":0,\"resultData\":" + resultData + "}";
    }

    private static String fail(String message) {
        return "{\"resultCode\":1,\"resultMsg\":" + quote(message) + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
