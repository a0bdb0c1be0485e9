package com.belsara.network.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;

/**
 * Bitmap을 서버로부터 받는 Class
 */
public class BitmapResponse extends BaseResponse {
    private ResultListener listener = null;
    private Bitmap bitmap = null;

    /**
     * Thread for Server connection
     */
    Thread worker = new Thread(new Runnable() {

        @Override
        public void run() {
            download();
            // Runs on the worker thread, as in JsonResponse; a body that is no image gives false.
            listener.onResult(bitmap != null, 0, bitmap);
        }
    });

    public BitmapResponse(HttpURLConnection conn) {
        super(conn);
    }

    /**
     * Downloading 시작
     */
    @Override
    public void start() {
        // A Thread can only be started once, so each BitmapResponse downloads only once.
        worker.start();
    }

    /**
     * 콜백 설정
     */
    @Override
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * 다운로드된 Bitmap 버퍼 바이트 처리
     */
    @Override
    public void handleData(byte[] data) {
        // decodeByteArray returns null when the bytes are not a decodable image, including an
        // empty body after a failed read.
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
