/*
 * Stand-in for Facebook's Graph server, which can't be reached here: a small HTTP server on
 * 127.0.0.1 that holds the users of a JSON file (see users.json beside this file) and answers
 * GET /me, POST /me/likes and GET /{id}/picture, with Graph's error JSON for anything else.
 */
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {

    private static final String PICTURE_SUFFIX = "/picture";

    private final JSONArray mUsers;
    private final HttpServer mServer;

    /**
     * Reads the users of usersFile, {"users": [{"access_token", "id", "name", "email", "likes"}]},
     * and starts listening on 127.0.0.1 at port.
     */
    public GraphServer(int port, File usersFile) throws IOException, JSONException {
        mUsers = new JSONObject(new String(Files.readAllBytes(usersFile.toPath()),
                StandardCharsets.UTF_8)).getJSONArray("users");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)));
        try {
            if (method.equals("GET") && path.equals("/me")
                    || method.equals("POST") && path.equals("/me/likes")) {
                JSONObject user = findUser("access_token", params.get("access_token"));
                if (user == null) {
                    sendError(exchange, "OAuthException",
                            "Error validating access token: the session is invalid.");
                } else if (method.equals("GET")) {
                    JSONObject me = new JSONObject().put("id", user.getString("id"))
                            .put("name", user.getString("name"));
                    if (user.has("email")) {
                        me.put("email", user.getString("email"));
                    }
                    send(exchange, 200, "application/json", me.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    like(exchange, user, params.get("url"));
                }
            } else if (method.equals("GET") && path.endsWith(PICTURE_SUFFIX)) {
                if (findUser("id", path.substring(1, path.length() - PICTURE_SUFFIX.length())) != null) {
                    // In this stub every existing user gets the same fixed 50 by 50 orange PNG,
                    // unlike Graph, which returns that user's own profile picture.
                    send(exchange, 200, "image/png", picture());
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            } else {
                sendError(exchange, "GraphMethodException", "Unsupported " + method + " request.");
            }
        } catch (JSONException e) {
            sendError(exchange, "GraphMethodException", e.getMessage());
        }
    }

    private void like(HttpExchange exchange, JSONObject user, String url)
            throws IOException, JSONException {
        JSONArray likes = user.optJSONArray("likes");
        if (likes == null) {
            likes = new JSONArray();
            user.put("likes", likes);
        }
        for (int i = 0; i < likes.length(); i++) {
            if (likes.getString(i).equals(url)) {
                sendError(exchange, "GraphMethodException", "The page is already liked.");
                return;
            }
        }
        likes.put(url);
        send(exchange, 200, "text/javascript", "true".getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject findUser(String key, String value) throws JSONException {
        for (int i = 0; value != null && i < mUsers.length(); i++) {
            if (value.equals(mUsers.getJSONObject(i).optString(key, null))) {
                return mUsers.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) {
                image.setRGB(x, y, Color.ORANGE.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void sendError(HttpExchange exchange, String type, String message)
            throws IOException {
        try {
            JSONObject error = new JSONObject().put("error",
                    new JSONObject().put("type", type).put("message", message));
            send(exchange, 400, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
