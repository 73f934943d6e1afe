/*
 * A plain stand-in for the app's CMS server (the content server that service/JPCMSRestClient.java
 * names by the placeholder host cms.example; the real one can't be had). It is a small HTTP server
 * on 127.0.0.1 that serves files from content folders, nothing more.
 *
 * URL path -> file: GET <base path><profile>/<rest>, with base path "/app/cms/" and any profile
 * ("prod" or "qa", as JPCMSRestClient appends), maps to <folder>/<rest>; a <rest> that is empty or
 * ends in "/" maps to index.json in that folder: GET /app/cms/prod/ServiceInfo/ ->
 * <folder>/ServiceInfo/index.json, GET /app/cms/qa/AppInfo/android/ -> AppInfo/android/index.json,
 * GET /app/cms/prod/thumbs/service.png -> thumbs/service.png. Query strings are ignored; other
 * paths, other methods and missing files get 404. With several folders the first one holding the
 * file wins, so a test can lay a folder of its own files over the sample (stubs/cms). Files are
 * read on each request, so a test may also rewrite them while the server runs.
 * In .json and .html files the text {{BASE}} is replaced by the base URL of the request with its
 * profile (e.g. http://127.0.0.1:8080/app/cms/prod/), so content can link thumbnails and pages
 * served here whatever the port.
 *
 * The app is pointed at it by the system property ideye.cms.url (PROPERTY) set to baseUrl():
 *   CmsServer cms = CmsServer.start(0, new File("stubs/cms"));
 *   System.setProperty(CmsServer.PROPERTY, cms.baseUrl());  ...  cms.stop();
 * Alone: java com.rentarex.ideye.stubs.CmsServer [folder [port]]   (defaults stubs/cms, 8080)
 */
package com.rentarex.ideye.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CmsServer {
    public static final String PROPERTY = "ideye.cms.url";
    public static final String BASE_PATH = "/app/cms/";
    public static final String BASE_TOKEN = "{{BASE}}";

    /** Each request as "GET /app/cms/prod/ServiceInfo/ 200", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final File[] folders;

    private CmsServer(HttpServer server, File[] folders) {
        this.server = server;
        this.folders = folders;
    }

    /** Starts on the given port (0: a free one) serving the folders, first match wins. */
    public static CmsServer start(int port, File... folders) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final CmsServer cms = new CmsServer(server, folders);
        server.createContext("/", cms::handle);
        server.start();
        return cms;
    }

    /** The value for ideye.cms.url, e.g. http://127.0.0.1:8080/app/cms/ (the app adds prod/ or qa/). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        try {
            String rest = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : "";
            int slash = rest.indexOf('/');
            File file = null;
            if ("GET".equals(exchange.getRequestMethod()) && slash > 0 && !path.contains("..")) {
                String name = rest.substring(slash + 1);
                if (name.isEmpty() || name.endsWith("/")) {
                    name += "index.json";
                }
                for (int i = 0; file == null && i < folders.length; i++) {
                    File candidate = new File(folders[i], name);
                    file = candidate.isFile() ? candidate : null;
                }
            }
            if (file == null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String name = file.getName();
            String type = "application/octet-stream";
            if (name.endsWith(".json") || name.endsWith(".html")) {
                String base = baseUrl() + rest.substring(0, slash + 1);
                body = new String(body, StandardCharsets.UTF_8).replace(BASE_TOKEN, base).getBytes(StandardCharsets.UTF_8);
                type = (name.endsWith(".json") ? "application/json" : "text/html") + "; charset=utf-8";
            } else if (name.endsWith(".png")) {
                type = "image/png";
            } else if (name.endsWith(".jpg")) {
                type = "image/jpeg";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status = 200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            requests.add(exchange.getRequestMethod() + " " + path + " " + status);
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/cms");
        CmsServer cms = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, folder);
        System.out.println("CMS stand-in serving " + folder.getAbsolutePath() + " at " + cms.baseUrl()
                + " (run the app with -D" + PROPERTY + "=" + cms.baseUrl() + ")");
    }
}
