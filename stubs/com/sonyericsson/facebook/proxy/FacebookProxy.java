/*
 * Stand-in for the phone's Facebook proxy library, which can't be had here: it holds the signed-in
 * session and sends Graph requests over real HTTP. Two Java system properties set it up:
 * facebook.graph.url, the Graph address (default https://graph.facebook.com/), and
 * facebook.access.token, the session's access token (unset: nobody is signed in).
 */
package com.sonyericsson.facebook.proxy;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FacebookProxy {

    public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";
    public static final String ACCESS_TOKEN_PROPERTY = "facebook.access.token";
    private static final String GRAPH_API_BASE_URL = "https://graph.facebook.com/";

    /**
     * Told of the session's token when a listener is set.
     */
    public interface TokenListener {
        void onTokenUpdated(String accessToken);

        void onInvalidToken();
    }

    FacebookProxy() { }

    /**
     * Tells a non-null listener at once of the session's token, or that there is none. A null
     * listener, as the owner passes when it goes away, tells nothing more.
     */
    public void setTokenListener(Object owner, TokenListener listener) {
        if (listener == null) {
            return;
        }
        String token = System.getProperty(ACCESS_TOKEN_PROPERTY);
        if (token != null) {
            listener.onTokenUpdated(token);
        } else {
            listener.onInvalidToken();
        }
    }

    /**
     * GETs the Graph address plus graphPath with the session's token and params; returns the body,
     * also that of an error status.
     */
    public String getGraphRequest(String graphPath, Bundle params) throws IOException {
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        if (params != null) {
            for (String key : params.keySet()) {
                query.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
            }
        }
        URL url = new URL(graphUrl() + graphPath + "?" + formWithToken(query));
        return readBody((HttpURLConnection) url.openConnection());
    }

    /**
     * POSTs params and the session's token, form-encoded, to url, with Facebook's Graph address
     * replaced by the setting; returns the body, also that of an error status.
     */
    public String post(String url, List<NameValuePair> params) throws IOException {
        if (url.startsWith(GRAPH_API_BASE_URL)) {
            url = graphUrl() + url.substring(GRAPH_API_BASE_URL.length());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(formWithToken(params).getBytes(StandardCharsets.UTF_8));
        }
        return readBody(connection);
    }

    private static String graphUrl() {
        return System.getProperty(GRAPH_URL_PROPERTY, GRAPH_API_BASE_URL);
    }

    private static String formWithToken(List<NameValuePair> params) {
        List<NameValuePair> all = new ArrayList<NameValuePair>(params);
        String token = System.getProperty(ACCESS_TOKEN_PROPERTY);
        if (token != null) {
            all.add(new BasicNameValuePair("access_token", token));
        }
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : all) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getResponseCode() >= 400
                ? connection.getErrorStream() : connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(body);
            }
            return body.toString(StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
