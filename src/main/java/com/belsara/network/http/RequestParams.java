/*
 * Converts server JSON responses into plain maps and builds the parameter maps for each server
 * action. The receiving methods cast the response object to a JSONArray and read string values by
 * key, returning whatever they gathered before a JSONException. The sending methods replace the
 * params field with a new HashMap tagged with a "pmode" value and return it for use as Requester's
 * params; both connection classes append values unencoded, so user-supplied text is URL-encoded as
 * UTF-8 here.
 */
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
    public String getString(Object array, String key) {
        // Expects the JSONArray that JsonResponse passes to ResultListener; any other type throws
        // an uncaught ClassCastException.
        JSONArray jsonArray = (JSONArray) array;
        JSONObject obj = null;
        String str = "";
        try {
            // Only element 0 is read; an empty array or a missing key leaves the result as "".
            obj = jsonArray.getJSONObject(0);
            str = obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Reads every key from element 0; the first missing key ends the loop, keeping earlier
     * entries, so keys ("id", "name") with only "id" present give {id=...}.
     */
    public Map parseToMap(Object array, String... keys) {
        int len = keys.length;
        Map map = new HashMap();

        JSONArray jsonArray = (JSONArray) array;

        try {
            for (int i = 0; i < len; i++) {
                JSONObject obj = jsonArray.getJSONObject(0);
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
        // One map per array element; a failure returns the maps already finished, and the failing
        // element's partial map is dropped because it is added only after its inner loop.
        int len = keys.length;
        List list = new ArrayList();
        Map map = new HashMap();
        JSONArray jsonArray = (JSONArray) array;
        JSONObject object = null;
        try {
            int len2 = jsonArray.length();
            for (int j = 0; j < len2; j++) {
                map = new HashMap();
                for (int i = 0; i < len; i++) {
                    object = jsonArray.getJSONObject(j);
                    String str = object.getString(keys[i]);
                    map.put(keys[i], str);
                }
                list.add(map);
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
    public Map buildListParams(int page, int mode, int type) {
        // Each call stores a new map, so a map returned earlier is not changed by later calls;
        // numbers stay Integer values and become text when a connection concatenates them.
        params = new HashMap();
        params.put("pmode", "list");
        params.put("page", page);
        params.put("type", type);
        params.put("mode", mode);

        return params;
    }

    public Map buildRankParams(String id, int mode, int type) {
        params = new HashMap();
        params.put("pmode", "rank");
        params.put("id", id);
        params.put("mode", mode);
        params.put("type", type);

        return params;
    }

    public Map buildNewbieParams(String name, String id) {
        params = new HashMap();
        String encName = "";
        params.put("pmode", "newbie");
        try {
            // Java guarantees UTF-8 support, so the catch is not expected to run; if it did, ""
            // would be sent.
            encName = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("name", encName);
        params.put("id", id);

        return params;
    }

    public Map buildRenameParams(String name, String id, String key) {
        params = new HashMap();
        String encName = "";
        params.put("pmode", "rename");
        try {
            encName = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("name", encName);
        params.put("id", id);
        params.put("key", key);

        return params;
    }

    /**
     * The signed score is sent encoded as "string". "ver" is always 4.
     */
    public Map buildAddScoreParams(String signedScore, String id, String key, String gameMode) {
        params = new HashMap();
        String encName = "";
        params.put("pmode", "addscore");
        params.put("id", id);
        params.put("key", key);
        params.put("gamemode", gameMode);
        params.put("ver", 4);
        try {
            // Only the score string is encoded; id, key and gameMode are passed as given.
            encName = URLEncoder.encode(signedScore, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("string", encName);

        return params;
    }
}
