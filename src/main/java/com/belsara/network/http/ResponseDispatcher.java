package com.belsara.network.http;

import java.net.HttpURLConnection;

public class ResponseDispatcher {
    /** 서버와의 연결 */
    private HttpURLConnection connection = null;

    private String body = null;

    /** 서버로부터 응답결과를 JSON, Image 등으로 처리할 클래스 (null for PDF, which nothing reads yet) */
    private BaseResponse response = null;

    /**
     * 응답결과 자료형
     */
    public enum ResponseType {JSON, BITMAP, PDF};

    /**
     * 생성자
     * @param provider 접속클래스
     * @param type 응답할 자료형
     */
    public ResponseDispatcher(ConnectionProvider provider, ResponseType type) {
        // open() runs on the calling thread. Only reading the response moves to a worker.
        connection = provider.open();
        // The type picks the BaseResponse subclass that decodes the body.
        switch (type) {
            case JSON:
                response = new JsonResponse(connection);
                break;
            case BITMAP:
                response = new BitmapResponse(connection);
                break;
            default:
                return;
        }
    }

    /**
     * 실행 메소드
     * @param listener 결과 콜백
     */
    public void execute(ResultListener listener) {
        // No BaseResponse subclass reads PDF yet, so such a request reports a failure at once.
        if (response == null) {
            listener.onResult(false, 0, null);
            return;
        }
        // The listener is set before start(), so the worker thread sees it when it finishes.
        response.setListener(listener);
        response.start();
    }
}
