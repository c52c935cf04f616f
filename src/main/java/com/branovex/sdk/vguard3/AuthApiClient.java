/*
 * Sends one authentication request over HTTPS and returns the raw response body as text.
 * requestAuth joins the app key and the given key with a comma and encrypts that with XCrypt in
 * mode 1. It posts the result as UTF-8 plain text to an address built from two VgConstants parts,
 * then reads the reply in 1024-byte chunks. Any IOException yields null instead of a body, and the
 * stream and connection are released in the finally block on every path.
 */
package com.branovex.sdk.vguard3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * 인증 요청 API
 */
class AuthApiClient {
    private final String logPrefix = "[VG3-SDK][AuthAPI] ";
    /**
     * Built once per instance by joining two decoded parts in this order.
     */
    private final String authUrl = VgConstants.decodeZ() + VgConstants.decodeE();

    public String requestAuth(String appKey, String key) {
        StringBuilder sb = new StringBuilder();
        HttpsURLConnection conn = null;
        InputStream is = null;
        String result = null;

        try {
            conn = (HttpsURLConnection) new URL(authUrl).openConnection();

            // Connection Config
            conn.setConnectTimeout(2000);

            // Set Read Time
            conn.setReadTimeout(2000);
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            // Asks the server not to keep the socket open, which matches the disconnect done in
            // finally.
            conn.setRequestProperty("Connection", "close");

            // Not using cache
            conn.setDefaultUseCaches(false);

            // [Send] request type & send data (write)
            conn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream is called; otherwise HttpURLConnection
            // refuses to give an output stream.
            conn.setDoOutput(true);

            // The plaintext is the two values joined by a comma, e.g. "A1" and "B2" become
            // "A1,B2".
            String enc = XCrypt.encrypt(appKey + "," + key, 1);

            OutputStream os = conn.getOutputStream();
            os.write(enc.getBytes(StandardCharsets.UTF_8));
            // Closing the stream completes the request body before the response is read.
            os.close();

            // [Recv] Read Result (read)
            is = conn.getInputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int len = is.read(buffer);
                if (len == -1) break;
                sb.append(new String(buffer, 0, len, StandardCharsets.UTF_8));
            }

            result = sb.toString();

        } catch (IOException e) {
            System.err.println(logPrefix + "Error Pos-1 : " + e.getMessage());
            // null tells the caller that the request or the read failed.
            result = null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                System.err.println(logPrefix + "Error Pos-2 : " + e);
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }
}
