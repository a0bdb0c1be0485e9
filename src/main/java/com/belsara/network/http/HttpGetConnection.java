package com.belsara.network.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpGetConnection implements ConnectionProvider{

    /** URL */
    private URL url = null;
    /** 연결 */
    private HttpURLConnection connection = null;
    /** 타임아웃 */
    private final int timeout = 5000;

    /**
     * Thread for Server connection
     */
    private Thread worker = new Thread(new Runnable() {

        @Override
        public void run() {
            // 네트워크 접속을 위한 설정
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    });

    /**
     * 생성자
     * @param requestUrl 접속 경로
     * @param params 접속에 필요한 데이터 변수
     */
    HttpGetConnection(String requestUrl, Map params) {
        // The query string is fixed here, so later changes to params are not sent.
        url = buildUrl(requestUrl, params);
    }

    /**
     * URL 조합 메소드
     * @param requestUrl 접속 경로
     * @param params 접속에 필요한 데이터 변수
     * @return 조합된 URL (실패 시 null)
     */
    private URL buildUrl(String requestUrl, Map params) {
        // Url + 파라메터
        Set set = params.keySet();
        Iterator after = set.iterator();
        // Values are appended as given, without URL encoding, and each pair ends in '&'. Example:
        // {page=1} gives "url?page=1&". Pair order follows the map's iteration order.
        StringBuffer buf = new StringBuffer(requestUrl + "?");
        while (after.hasNext()) {
            Object obj = after.next();
            buf.append(obj);
            buf.append("=");
            buf.append(params.get(obj));
            buf.append("&");
        }
        try {
            return new URL(buf.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public HttpURLConnection open() {
        // run() is called directly, not start(), so setup finishes on this thread before
        // connection is returned. The result is null if openConnection failed.
        worker.run();
        return connection;
    }
}
