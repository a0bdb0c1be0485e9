package com.belsara.network.http;

/**
 * 결과 콜백 인터페이스
 */
public interface ResultListener {

    /**
     * @param successes 성공여부
     * @param resultCode 결과 코드
     * @param data 응답자료
     */
    void onResult(boolean successes, int resultCode, Object data);
}
