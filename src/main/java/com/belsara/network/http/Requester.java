package com.belsara.network.http;

import java.util.Map;

public class Requester {

    /** Http 연결 클래스 */
    ConnectionProvider connectionProvider = null;

    /** 결과 콜백 */
    private ResultListener listener = null;

    /**
     * 생성자
     * @param requestUrl 서버경로
     * @param params URL조합시 사용할 값 map 변수
     * @param method 접속 방법
     */
    public Requester(String requestUrl, Map params, ConnectionProvider.HttpMethod method) {
        // Any method other than POST, including null, builds a GET connection.
        connectionProvider = (method == ConnectionProvider.HttpMethod.POST) ? new HttpPostConnection(requestUrl, params)
                : new HttpGetConnection(requestUrl, params);
    }

    /**
     * 서버로 요청 전송
     * @param type 응답결과를 처리할 자료형
     * @param listener 결과를 처리할 콜백
     */
    public void send(ResponseDispatcher.ResponseType type, ResultListener listener) {
        this.listener = listener;
        // The dispatcher constructor opens the connection on the calling thread. For POST this
        // already sends the parameters.
        ResponseDispatcher dispatcher = new ResponseDispatcher(connectionProvider, type);
        dispatcher.execute(this.listener);
    }
}
