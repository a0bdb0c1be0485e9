package com.belsara.network.http;

import java.net.HttpURLConnection;

/**
 * 서버와의 접속을 처리하는 인터페이스
 */
public interface ConnectionProvider {

    /**
     * 수신방식
     */
    public enum HttpMethod {POST, GET};

    /**
     * 접속 == Connection open
     * @return HttpURLConnection
     */
    HttpURLConnection open();
}
