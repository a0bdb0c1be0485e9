/*
 * Base for response readers: download() reads the whole body of the constructor's connection into
 * memory, passes the bytes to the subclass's handleData, then closes the stream and disconnects.
 * Subclasses supply start, setListener and handleData.
 */
package com.belsara.network.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 서버로부터의 응답을 받아서 처리한다.
 */
public abstract class BaseResponse {
    private HttpURLConnection connection = null;

    public BaseResponse(HttpURLConnection conn) {
        this.connection = conn;
    }

    public abstract void start();

    public abstract void setListener(ResultListener listener);

    public abstract void handleData(byte[] data);

    /**
     * 다운로드 메인 메소드
     */
    public void download() {
        InputStream stream = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int len = 0;
        // 서버로부터의 응답을 받아서 바이트 배열로 변환시킨다.
        try {
            // If opening or reading fails, the finally block still hands over the bytes received
            // so far, possibly an empty array.
            stream = connection.getInputStream();
            // read returns -1 at the end of the stream.
            while ((len = stream.read(buf)) >= 1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 응답의 처리를 클래스 위임
            handleData(bos.toByteArray());
            try {
                // close & disconnect 처리
                if (stream != null) stream.close();
                // The connection is disconnected after handleData, so one download uses it up.
                if (connection != null) connection.disconnect();
                if (bos != null) {
                    // 스트림 비우기 & 닫기
                    bos.flush();
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
