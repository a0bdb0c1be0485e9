package com.belsara.network.http;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버로부터 JSON 응답을 받는 Class
 */
public class JsonResponse extends BaseResponse {
    /** 결과 콜백 인터페이스 */
    private ResultListener listener = null;
    /** 응답 자료 */
    private JSONArray data = null;
    /** 코드 */
    private int resultCode = 0;
    /** 응답 성공여부 */
    private boolean success = false;

    /**
     * Thread for Server connection
     */
    private Thread worker = new Thread(new Runnable() {

        @Override
        public void run() {
            download();
            // This runs on the worker thread, not the UI thread, and listener must be set before
            // start(). The fields keep false, 0 and null when the body could not be parsed.
            listener.onResult(success, resultCode, data);
        }
    });

    JsonResponse(HttpURLConnection conn) {
        super(conn);
    }

    /**
     * Downloading 시작
     */
    @Override
    public void start() {
        worker.start();
    }

    /**
     * 요청자 쪽과의 콜백 설정
     */
    @Override
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * 응답으로 받은 바이트 자료의 처리
     * @param data 응답으로 받은 바이트 자료
     */
    @Override
    public void handleData(byte[] data) {
        try {
            // An empty body, as after a failed download, leaves the defaults.
            if (data.length <= 0) {
                return;
            }
            // The body is decoded as EUC-KR.
            String jsonString = new String(data, "euc-kr");
            // Drops anything before the first '{' so the body parses as one JSON object. A body
            // without one fails to parse below and leaves the defaults.
            jsonString = jsonString.substring(Math.max(0, jsonString.indexOf("{")), jsonString.length());
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // Success only when "result" is exactly the string "true".
                success = (jsonObject.getString("result").compareTo("true") == 0);
                String key = jsonObject.getString("mode");
                // An unlisted mode leaves resultCode at 0.
                if (key.compareTo("add") == 0) {
                    resultCode = 4412;
                } else if (key.compareTo("contains") == 0) {
                    resultCode = 4442;
                } else if (key.compareTo("ranklist") == 0) {
                    resultCode = 4432;
                } else if (key.compareTo("rank") == 0) {
                    resultCode = 4422;
                } else if (key.compareTo("test") == 0) {
                    resultCode = 999;
                } else if (key.compareTo("adduser") == 0) {
                    resultCode = 998;
                } else if (key.compareTo("rename") == 0) {
                    resultCode = 997;
                }
                // Read last, so a missing "data" key still leaves success and resultCode set while
                // data stays null.
                this.data = jsonObject.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
