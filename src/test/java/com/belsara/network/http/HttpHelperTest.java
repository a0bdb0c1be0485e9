/*
 * Runs Requester and RequestParams against a JDK HttpServer on the loopback address. Each test
 * sets answer, sends a request through request() and checks the request line recorded in seen
 * together with the success flag, result code and data the listener received. The server thread
 * appends to seen and writes answer, so answer must be set before the request goes out.
 */
package com.belsara.network.http;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The HTTP helper as a library, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    final HttpServer server;
    final StringBuilder seen = new StringBuilder();
    byte[] answer;

    public HttpHelperTest() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records "METHOD URI BODY", so a request with no body ends in a space.
            seen.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append(' ')
                    .append(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    Object[] request(String url, Map params, ConnectionProvider.HttpMethod method, ResponseDispatcher.ResponseType type) throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // The listener may run on another thread; the future carries its three arguments back, and
        // get fails the test if nothing arrives within 10 seconds.
        new Requester(url, params, method).send(type, (success, code, data) -> result.complete(new Object[] {success, code, data}));
        return result.get(10, TimeUnit.SECONDS);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/colortile/rank.php";
    }

    @Test
    public void getAndPostCarryTheParamsAndJsonAnswersReachTheListener() throws Exception {
        // Leading junk before the JSON object and the EUC-KR encoding are served so the test can
        // check that the answer still parses and the non-ASCII name survives.
        answer = "junk{\"result\":\"true\",\"mode\":\"ranklist\",\"data\":[{\"name\":\"\uD64D\uAE38\uB3D9\",\"score\":\"7\"}]}".getBytes("EUC-KR");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("pmode", "list");
        params.put("page", 2);
        Object[] result = request(url(), params, ConnectionProvider.HttpMethod.GET, ResponseDispatcher.ResponseType.JSON);
        // GET puts the params in the query in insertion order, with a trailing "&" and no body.
        assertEquals("GET /colortile/rank.php?pmode=list&page=2& ", seen.toString());
        assertEquals(true, result[0]);
        // A ranklist answer reaches the listener with code 4432, the code BasicActivity handles as
        // a ranking list.
        assertEquals(4432, result[1]);
        List rows = new RequestParams().parseList(result[2], "name", "score");
        assertEquals("\uD64D\uAE38\uB3D9", ((Map) rows.get(0)).get("name"));

        seen.setLength(0);
        answer = "{\"result\":\"false\",\"mode\":\"nothing\",\"data\":[]}".getBytes();
        result = request(url(), params, ConnectionProvider.HttpMethod.POST, ResponseDispatcher.ResponseType.JSON);
        // POST sends the same params as the body, without the trailing "&" and with no query.
        assertEquals("POST /colortile/rank.php pmode=list&page=2", seen.toString());
        assertEquals(false, result[0]);
        // A "false" result gives success false and code 0.
        assertEquals(0, result[1]);
    }

    @Test
    public void bitmapAnswersReachTheListener() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 5 by 3 PNG is served so the decoded bitmap's width can be checked.
        Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        answer = png.toByteArray();
        Object[] result = request(url(), new LinkedHashMap<>(), ConnectionProvider.HttpMethod.GET, ResponseDispatcher.ResponseType.BITMAP);
        assertEquals(true, result[0]);
        assertEquals(5, ((Bitmap) result[2]).getWidth());
    }

    @Test
    public void failedRequestsReachTheListenerAsFailures() throws Exception {
        String url = url();
        // a body with no JSON object, such as an error page
        answer = "Internal Server Error".getBytes();
        Object[] result = request(url, new LinkedHashMap<>(), ConnectionProvider.HttpMethod.GET, ResponseDispatcher.ResponseType.JSON);
        assertEquals(false, result[0]);
        assertNull(result[2]);
        // a response type that nothing reads
        result = request(url, new LinkedHashMap<>(), ConnectionProvider.HttpMethod.GET, ResponseDispatcher.ResponseType.PDF);
        assertEquals(false, result[0]);
        // a failed connection
        server.stop(0);
        result = request(url, new LinkedHashMap<>(), ConnectionProvider.HttpMethod.GET, ResponseDispatcher.ResponseType.JSON);
        assertEquals(false, result[0]);
        assertNull(result[2]);
    }

    @Test
    public void paramsAreBuiltAndAnswersParsedAsTheServerExpects() throws Exception {
        RequestParams params = new RequestParams();
        Map list = params.buildListParams(3, 2, 1);
        assertEquals("list", list.get("pmode"));
        // The arguments are page, mode and type: here page 3, mode 2, type 1.
        assertEquals(2, list.get("mode"));
        assertEquals(1, list.get("type"));
        Map add = params.buildAddScoreParams("00012.ab cd", "id1", "key1", "3");
        // A space is sent as "+" and "&" as "%26", as URL form encoding does.
        assertEquals("00012.ab+cd", add.get("string"));
        assertEquals("key1", add.get("key"));
        assertEquals("3", add.get("gamemode"));
        assertEquals("a%26b", params.buildNewbieParams("a&b", "id").get("name"));
        JSONArray data = new JSONArray("[{\"name\":\"A\",\"score\":\"5\",\"rank\":\"1\"},{\"name\":\"B\"}]");
        // The second row has no score, so only the first is listed.
        assertEquals(1, params.parseList(data, "name", "score").size());
        // The test expects the first row's rank "1" and no name entry when total, which the row
        // lacks, is listed ahead of name.
        Map first = params.parseToMap(data, "rank", "total", "name");
        assertEquals("1", first.get("rank"));
        assertFalse(first.containsKey("name"));
        // A missing key, or an empty array, gives an empty string.
        assertEquals("", params.getString(data, "total"));
        assertTrue(params.getString(new JSONArray(), "key").isEmpty());
    }
}
