package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the SDK's backend, which can't be had here. A small HTTP server on 127.0.0.1 (a
 * free port, chosen at start) that speaks the routes of so.plotline.insights.Network.PlotlineService:
 * init and fetch-eligible answer from the campaign data file (stubs/campaign.json); upload-url hands
 * out an address on this server, so the screenshot upload lands here; every route's request is kept
 * in memory (received) and printed.
 */
public class BackendStub {
    public static final String DATA_FILE = "stubs/campaign.json";

    /** One received request. body is the text body; for an upload it tells the type and size. */
    public static class Request {
        public final String method;
        public final String route;
        public final Headers headers;
        public final String body;

        Request(String method, String route, Headers headers, String body) {
            this.method = method;
            this.route = route;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        @Override
        public String toString() {
            return method + " " + route + " " + (body.isEmpty()
                    ? "(apiKey=" + header("apiKey") + ", userId=" + header("userId") + ")" : body);
        }
    }

    private final JSONObject campaign;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public BackendStub() throws IOException, JSONException {
        campaign = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    /** Starts serving and returns the base URL to hand to Plotline.init as its endpoint. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Everything received so far, in arrival order. */
    public List<Request> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        String route = path.startsWith("upload/") ? "upload" : path;
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String body = route.equals("upload")
                ? exchange.getRequestHeaders().getFirst("Content-Type") + ", " + bytes.length + " bytes at " + path.substring(7)
                : new String(bytes, StandardCharsets.UTF_8);
        Request request = new Request(method, route, exchange.getRequestHeaders(), body);
        received.add(request);
        System.out.println("[backend] " + request);

        int status = HttpURLConnection.HTTP_OK;
        JSONObject answer = new JSONObject();
        try {
            if (route.equals("init") && method.equals("GET")) {
                answer.put("data", initData());
            } else if (route.equals("fetch-eligible")) {
                JSONObject data = eligible(new JSONObject(body));
                if (data == null) {
                    status = HttpURLConnection.HTTP_NOT_FOUND;
                    answer.put("error", "no such flow or study");
                } else {
                    answer.put("data", data);
                }
            } else if (route.equals("upload-url")) {
                String page = new JSONObject(body).getString("clientPageId").replaceAll("[^A-Za-z0-9._-]", "_");
                String key = "pages/" + page + "-" + received.size() + ".png";
                answer.put("data", new JSONObject().put("url", baseUrl() + "upload/" + key).put("key", key));
            } else if (!route.matches("track-event|update-attributes|study-response|upload|register-page|track-flow-action|events")) {
                status = HttpURLConnection.HTTP_NOT_FOUND;
                answer.put("error", "unknown route " + route);
            } else {
                answer.put("success", true);
            }
        } catch (JSONException e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            answer = new JSONObject(Collections.singletonMap("error", "bad request: " + e.getMessage()));
        }
        if (status != HttpURLConnection.HTTP_OK) System.out.println("[backend]   -> " + status + " " + answer);

        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The campaign's targeting: studies without their questions, flows without their steps. */
    private JSONObject initData() throws JSONException {
        JSONObject data = new JSONObject(campaign.getJSONObject("settings").toString());
        for (String key : new String[]{"events", "attributes", "compositeCodeEvents", "productColors"}) {
            data.put(key, campaign.get(key));
        }
        data.put("studies", without(campaign.getJSONArray("studies"), "questions"));
        data.put("flows", without(campaign.getJSONArray("flows"), "flowSteps"));
        return data;
    }

    private static JSONArray without(JSONArray campaigns, String key) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject copy = new JSONObject(campaigns.getJSONObject(i).toString());
            copy.remove(key);
            out.put(copy);
        }
        return out;
    }

    /**
     * The one campaign to show: the first requested flow found in the data file (with its steps),
     * else the first requested study found (with its questions); null when none is found.
     */
    private JSONObject eligible(JSONObject request) throws JSONException {
        JSONObject flow = find("flows", "flowId", request.getJSONArray("flowIds"));
        if (flow != null) {
            System.out.println("[backend]   -> FLOW " + flow.getString("flowId"));
            return new JSONObject().put("campaignType", "FLOW").put("flowData", new JSONObject()
                    .put("flowId", flow.getString("flowId")).put("flowSteps", flow.getJSONArray("flowSteps")));
        }
        JSONObject study = find("studies", "studyId", request.getJSONArray("studyIds"));
        if (study != null) {
            System.out.println("[backend]   -> STUDY " + study.getString("studyId"));
            return new JSONObject().put("campaignType", "STUDY").put("studyData", study);
        }
        return null;
    }

    private JSONObject find(String listKey, String idKey, JSONArray ids) throws JSONException {
        JSONArray campaigns = campaign.getJSONArray(listKey);
        for (int i = 0; i < ids.length(); i++) {
            for (int j = 0; j < campaigns.length(); j++) {
                if (campaigns.getJSONObject(j).getString(idKey).equals(ids.getString(i))) {
                    return campaigns.getJSONObject(j);
                }
            }
        }
        return null;
    }
}
