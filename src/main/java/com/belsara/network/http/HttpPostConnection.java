/*
 * Opens a POST connection to a fixed URL and sends the given map as a form body. The constructor
 * only parses the URL and keeps the map; open() configures the connection, writes the body through
 * writeParams, and returns the connection for a response reader. The body is written before the
 * connection is returned, so the reader only sees the response.
 */
package com.belsara.network.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpPostConnection implements ConnectionProvider{

    /** URL */
    private URL url = null;
    /** 송신 매개변수 */
    private Map params = null;
    /** 연결 */
    private HttpURLConnection connection = null;
    /** 타임아웃 */
    private final int timeout = 6000;

    /**
     * Constructor for POST Connection
     * @param requestUrl 접속 경로
     * @param params 송신 매개변수
     */
    HttpPostConnection(String requestUrl, Map params) {
        // If the URL is malformed, url and params both stay null.
        try {
            url = new URL(requestUrl);
            this.params = params;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void writeParams(Map params) {
        BufferedOutputStream writer = null;
        try {
            writer = new BufferedOutputStream(connection.getOutputStream());
            Set set = params.keySet();
            Iterator after = set.iterator();
            // first puts '&' only between pairs, so {a=1, b=2} is sent as "a=1&b=2" in the map's
            // iteration order.
            boolean first = true;
            while (after.hasNext()) {
                Object obj = after.next();
                // 매개변수 사이 구분자
                if (!first) {
                    writer.write('&');
                }
                first = false;
                // Keys and values are not URL-encoded here, and getBytes uses the platform default
                // charset.
                writer.write((obj + "=" + params.get(obj).toString()).getBytes());
            }
            // flush sends the buffered bytes on; the writer is not closed here.
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public HttpURLConnection open() {
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // setDoOutput(true) is required before getOutputStream can be used in writeParams.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // The body is written only after every request property is set, since
            // HttpURLConnection rejects property changes once the output stream is open.
            writeParams(params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returned even after a logged IOException, so it may be null or left unconfigured.
        return connection;
    }
}
