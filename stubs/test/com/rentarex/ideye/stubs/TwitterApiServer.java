/*
 * A plain stand-in for the Twitter API (api.twitter.com) that share/TwitterSender reaches through the
 * real twitter4j 4.0.7; the real service can't be used here. It is a small HTTP server on 127.0.0.1
 * answering the four requests of that flow, nothing more:
 *   POST /oauth/request_token   (oauth_callback) -> oauth_token=REQUEST_TOKEN&oauth_token_secret=...
 *   GET  /oauth/authorize       -> (the browser) 302 to the oauth_callback given in the step above,
 *                                  with ?oauth_token=REQUEST_TOKEN&oauth_verifier=VERIFIER
 *   POST /oauth/access_token    -> oauth_token=ACCESS_TOKEN&oauth_token_secret=ACCESS_TOKEN_SECRET&...,
 *                                  or 401 when the posted oauth_verifier is not VERIFIER
 *   POST /1.1/statuses/update_with_media.json (multipart: status, media[]) -> a status as JSON,
 *                                  or 401 when the OAuth header's oauth_token is not ACCESS_TOKEN
 * Signatures are not checked; any consumer key is taken. Other requests get 404.
 *
 * twitter4j is pointed at it by its own system properties (twitter4j.restBaseURL,
 * twitter4j.oauth.requestTokenURL, ...authorizationURL, ...accessTokenURL; 4.0.7 sends the status
 * update with media to the REST base, and has no property for its upload base), which twitter4j
 * reads once per class loader. So shared() starts one server per class loader, sets
 * those properties, and is never stopped; tests call reset() to clear what it recorded.
 */
package com.rentarex.ideye.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterApiServer {
    public static final String REQUEST_TOKEN = "request-token";
    public static final String VERIFIER = "verifier";
    public static final String ACCESS_TOKEN = "access-token";
    public static final String ACCESS_TOKEN_SECRET = "access-token-secret";

    private static TwitterApiServer shared;

    /** Each request as "POST /oauth/request_token 200", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The text of each status that came with a media[] part, in order. */
    public final List<String> tweets = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private volatile String callback;

    private TwitterApiServer(HttpServer server) {
        this.server = server;
    }

    /** The one server of this class loader, with twitter4j's properties pointing at it. */
    public static synchronized TwitterApiServer shared() throws IOException {
        if (shared == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            shared = new TwitterApiServer(server);
            server.createContext("/", shared::handle);
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("twitter4j.restBaseURL", base + "1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        }
        return shared;
    }

    public void reset() {
        requests.clear();
        tweets.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> oauth = oauthParameters(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!path.endsWith(".json")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    oauth.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        int status = 404;
        String type = "application/x-www-form-urlencoded";
        String answer = "";
        try {
            if ("POST".equals(method) && path.equals("/oauth/request_token")) {
                // Only the latest callback is kept, so a second request_token sends an earlier
                // flow's authorize redirect to the new callback; Twitter binds each callback to
                // its own request token.
                callback = oauth.get("oauth_callback");
                status = 200;
                answer = "oauth_token=" + REQUEST_TOKEN + "&oauth_token_secret=request-token-secret&oauth_callback_confirmed=true";
            } else if ("GET".equals(method) && path.equals("/oauth/authorize")) {
                status = 302;
                exchange.getResponseHeaders().set("Location",
                        callback + "?oauth_token=" + REQUEST_TOKEN + "&oauth_verifier=" + VERIFIER);
            } else if ("POST".equals(method) && path.equals("/oauth/access_token")) {
                // The oauth_token sent is not compared with REQUEST_TOKEN; Twitter refuses an
                // access token request for a token it did not issue.
                status = VERIFIER.equals(oauth.get("oauth_verifier")) ? 200 : 401;
                answer = status != 200 ? "" : "oauth_token=" + ACCESS_TOKEN + "&oauth_token_secret="
                        + ACCESS_TOKEN_SECRET + "&user_id=1&screen_name=ideye";
            } else if ("POST".equals(method) && path.equals("/1.1/statuses/update_with_media.json")) {
                status = ACCESS_TOKEN.equals(oauth.get("oauth_token")) ? 200 : 401;
                String text = part(new String(body, StandardCharsets.UTF_8), "status");
                if (status == 200 && part(new String(body, StandardCharsets.ISO_8859_1), "media[]") != null) {
                    tweets.add(text);
                }
                type = "application/json; charset=utf-8";
                // Success always answers id 1 with empty text; Twitter answers the new tweet with
                // its own id and the posted text.
                answer = status != 200 ? "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}"
                        : "{\"id\":1,\"id_str\":\"1\",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2018\","
                        + "\"text\":\"\",\"user\":{\"id\":1,\"screen_name\":\"ideye\"}}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            requests.add(method + " " + path + " " + status);
            exchange.close();
        }
    }

    /** The parameters of an "Authorization: OAuth k="v", ..." header, decoded. */
    private static Map<String, String> oauthParameters(String header) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
        while (m.find()) {
            parameters.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        return parameters;
    }

    /** The value of the multipart part with this name, or null. */
    private static String part(String body, String name) {
        int at = body.indexOf("name=\"" + name + "\"");
        int start = at < 0 ? -1 : body.indexOf("\r\n\r\n", at);
        int end = start < 0 ? -1 : body.indexOf("\r\n--", start + 4);
        return end < 0 ? null : body.substring(start + 4, end);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
