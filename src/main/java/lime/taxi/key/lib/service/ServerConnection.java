/*
 * Wraps one OkHttp client and one Jackson mapper for a single server base URL. call serializes the
 * request, POSTs it and maps the body to the answer type, and every outcome updates a single
 * volatile connectionLost flag that other threads read through isConnectionLost. connect runs a
 * ping on a daemon thread so the caller never waits. The flag changes only in call and
 * setConnected.
 */
package lime.taxi.key.lib.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The link to the taxi server: each call POSTs a request object as JSON to {@code <baseUrl>/<method>} and
 * reads the answer into the given class. Calls block, so they run off the main thread. Any failure (network,
 * HTTP error status, unreadable answer) gives null and marks the connection as lost; an answer clears it.
 */
public class ServerConnection {

    /** The method {@link #connect()} calls to see whether the server answers. */
    public static final String PING = "ping";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String baseUrl;
    /**
     * A connection attempt gives up after 10 s and a read after 30 s without data; either ends in
     * the catch and marks the connection lost.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private volatile boolean connectionLost = false;

    public ServerConnection(String baseUrl) {
        // One trailing slash is dropped, so "<host>/api/" and "<host>/api" both lead to
        // "<host>/api/ping" for the ping.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Sends request to the server method and returns its answer, or null on any failure. A JSON null answer
     * (the server has no such object) also gives null but keeps the connection counted as working.
     */
    public <T> T call(String method, Object request, Class<T> answerType) {
        try {
            RequestBody body = RequestBody.create(JSON, mapper.writeValueAsBytes(request));
            Request httpRequest = new Request.Builder().url(baseUrl + "/" + method).post(body).build();
            try (Response response = client.newCall(httpRequest).execute()) {
                ResponseBody responseBody = response.body();
                // A non-2xx status or a missing body counts as lost, the same as a network error.
                if (!response.isSuccessful() || responseBody == null) {
                    setConnected(false);
                    return null;
                }
                // The whole body is read into memory before mapping; a body that does not parse
                // throws and ends in the catch below.
                T answer = mapper.readValue(responseBody.bytes(), answerType);
                setConnected(true);
                return answer;
            }
        } catch (Exception e) {
            setConnected(false);
            return null;
        }
    }

    /**
     * Checks in the background whether the server answers, and sets the connection state from that.
     */
    public void connect() {
        Thread check = new Thread(() -> call(PING, Collections.emptyMap(), ParamRespSucces.class), "server-connect");
        // As a daemon, the check thread never keeps the process alive.
        check.setDaemon(true);
        check.start();
    }

    public boolean isConnectionLost() {
        return connectionLost;
    }

    public void setConnected(boolean connected) {
        connectionLost = !connected;
    }
}
