package com.belsara.network.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {

    /** 데이터 전송 */
    private Map params = null;
    /** 코드 */
    private Constants keys = new Constants();

    /**
     * ===================================================================================
     * RECEIVING METHOD
     * ===================================================================================
     */

    /**
     * JSON 배열의 첫 번째 객체에서 key에 해당하는 값 파싱
     * @param array 응답자료 (JSONArray)
     * @param key 읽을 키
     * @return 값, 실패 시 빈 문자열
     */
    public String getString2(Object array, String key) {
        // The argument must be a JSONArray. Only the first element is read, and a missing element
        // or key yields "".
        JSONArray array2 = (JSONArray) array;
        JSONObject obj = null;
        String str = "";
        try {
            obj = array2.getJSONObject(0);
            str = obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Every key is read from the first element only. A missing key stops the loop, so the map
     * holds just the keys before it.
     */
    public Map parseToMap(Object array, String... keys) {
        int len = keys.length;
        Map map = new HashMap();

        JSONArray array2 = (JSONArray) array;

        try {
            for (int i = 0; i < len; i++) {
                JSONObject obj = array2.getJSONObject(0);
                String str = obj.getString(keys[i]);
                map.put(keys[i], str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * JSON 배열을 List로 파싱
     * @param array 응답자료 (JSONArray)
     * @param keys 읽을 키 목록
     * @return 항목별 Map의 List
     */
    public List parseList(Object array, String... keys) {
        // One map per element. A missing key in any element ends parsing, and the list holds only
        // the complete maps before that element.
        int len = keys.length;
        List list = new ArrayList();
        Map map = new HashMap();
        JSONArray array2 = (JSONArray) array;
        JSONObject object = null;
        try {
            int len2 = array2.length();
            for (int j = 0; j < len2; j++) {
                map = new HashMap();
                for (int i = 0; i < len; i++) {
                    object = array2.getJSONObject(j);
                    String str = object.getString(keys[i]);
                    map.put(keys[i], str);
                }
                list.add(map);
            }
            map = null;
            for (int m = 0; m < list.size(); m++) {
                map = (Map) list.get(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * ===================================================================================
     * SENDING METHOD
     * ===================================================================================
     */
    public Map buildListParams(int page, int game, int mode) {
        // Each builder makes a new map and also stores it in params, replacing the previous one.
        params = new HashMap();
        params.put("pmode", "list");
        params.put("page", page);
        // The mode argument is sent as "type" and game as "mode".
        params.put("type", mode);
        params.put("mode", game);

        return params;
    }

    public Map buildRankParams(String UUID, int game, int mode) {
        params = new HashMap();
        params.put("pmode", "rank");
        params.put("id", UUID);
        params.put("mode", game);
        params.put("type", mode);

        return params;
    }

    public Map buildNewbieParams(String name, String key) {
        params = new HashMap();
        String encName = "";
        params.put("pmode", "newbie");
        try {
            // Only the name is URL-encoded, since both connection classes send values as given.
            // UTF-8 is a required charset, so the catch is not expected to run.
            encName = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("name", encName);
        params.put("id", key);

        return params;
    }

    public Map buildRenameParams(String name, String key, String safetyKey) {
        params = new HashMap();
        String encName = "";
        params.put("pmode", "rename");
        try {
            encName = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("name", encName);
        params.put("id", key);
        params.put("key", safetyKey);

        return params;
    }

    /**
     * type is sent as "key", score as "gamemode" and the encoded name as "string". "ver" is always
     * 4.
     */
    public Map buildAddScoreParams(String name, String id, String type, String score) {
        params = new HashMap();
        String encName = "";
        params.put("pmode", "addscore");
        params.put("id", id);
        params.put("key", type);
        params.put("gamemode", score);
        params.put("ver", 4);
        try {
            encName = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("string", encName);

        return params;
    }
}
