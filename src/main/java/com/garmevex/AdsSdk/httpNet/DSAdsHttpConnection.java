/*
 * Sends one JSON POST to the ads server and returns the response body as a string. Every failure
 * (a non-200 status, an I/O error or a timeout) is logged and turns into "", so callers can't tell
 * a failed call from an empty body.
 */
package com.garmevex.AdsSdk.httpNet;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 向广告服务端发送 POST 请求
 */
public class DSAdsHttpConnection {
    private static String TAG = "DSAdsHttpConnection";

    /**
     * POST JSON 到 url + requestType，成功时返回响应内容，失败时返回 ""
     */
    public static String doPost(String url, String requestType, String params) {
        HttpURLConnection conn = null;
        try {
            // The endpoint is plain string concatenation: url should end in "/" if requestType
            // doesn't begin with one.
            conn = (HttpURLConnection) new URL(url + requestType).openConnection();
            // The connect and read timeouts are each 10 seconds, so one call can block its thread
            // for about 20 seconds at most.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(params.getBytes("UTF-8"));
            }
            // Only status 200 returns a body; 201 or 204, for example, are treated as failure.
            if (conn.getResponseCode() == 200) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // The whole body is buffered in 4096-byte chunks and then decoded as UTF-8.
                return bytes.toString("UTF-8");
            }
            Log.e(TAG, "doPost: " + requestType + " response " + conn.getResponseCode());
        } catch (Exception e) {
            Log.e(TAG, "doPost: " + requestType + " " + e);
        } finally {
            if (conn != null) {
                // The connection is disconnected in finally on every path, including the early
                // return above.
                conn.disconnect();
            }
        }
        return "";
    }
}
