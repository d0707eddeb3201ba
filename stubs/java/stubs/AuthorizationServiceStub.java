/*
 * Stand-in for the Authorization service and its OAuth token endpoint, which can't be had here:
 * an in-memory replacement on the JDK's HTTP server. It issues random client-credentials tokens,
 * stores rules, applies rule patches with json-patch and keeps the annotation bodies it is sent,
 * and prints one line for each request: method, path, status and the kind of Authorization header.
 * Run: main [port] (8089 without one); a test starts it with new AuthorizationServiceStub(0).
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.JsonPatch;
import com.github.fge.jsonpatch.JsonPatchException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthorizationServiceStub {

    /** Error code of a patch whose "test" operation failed. */
    public static final int TEST_FAILED_ERROR_CODE = 12600;

    /** Error code of any other request that could not be applied. */
    public static final int INVALID_REQUEST_ERROR_CODE = 12601;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Pattern QUOTED = Pattern.compile("'([^']*)'");

    private static final String RULES = "/authorization/rules";

    public final Map<String, JsonNode> rules = new ConcurrentHashMap<>();

    public final List<JsonNode> doNotAuthorize = new CopyOnWriteArrayList<>();

    public final List<JsonNode> customUri = new CopyOnWriteArrayList<>();

    /** The printed line of each request handled. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final HttpServer server;

    public AuthorizationServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new AuthorizationServiceStub(port);
        System.out.println("Authorization service stand-in on http://localhost:" + port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (Refusal refusal) {
            respond(exchange, refusal.status, Map.of("errorCode", refusal.errorCode, "message", refusal.getMessage()));
        }
    }

    private void serve(HttpExchange exchange) throws IOException, Refusal {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (auth != null && auth.startsWith("Bearer ") && !tokens.contains(auth.substring("Bearer ".length()))) {
            throw new Refusal(401, 401, "token not issued here");
        }
        String route = method + " " + path;
        // Any POST to the token path gets a new token. Unlike an OAuth 2.0 token endpoint, this
        // stub ignores the grant type and client credentials in the request. The reply says
        // expires_in 3600, but the token stays in tokens, and so is accepted, until the stub
        // stops.
        if (route.equals("POST /oauth/token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            respond(exchange, 200, Map.of("access_token", token, "token_type", "bearer", "expires_in", 3600));
        } else if (route.equals("GET " + RULES)) {
            List<JsonNode> found = new ArrayList<>();
            Matcher ids = QUOTED.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            while (ids.find()) {
                if (rules.containsKey(ids.group(1))) {
                    found.add(rules.get(ids.group(1)));
                }
            }
            respond(exchange, 200, Map.of("items", found));
        } else if (method.equals("PUT") && path.startsWith(RULES + "/")) {
            JsonNode rule = readBody(body);
            rules.put(path.substring(RULES.length() + 1), rule);
            respond(exchange, 200, rule);
        } else if (route.equals("PATCH " + RULES)) {
            JsonNode all = MAPPER.valueToTree(rules);
            for (JsonNode operation : readBody(body)) {
                try {
                    all = JsonPatch.fromJson(MAPPER.createArrayNode().add(operation)).apply(all);
                } catch (JsonPatchException | IOException ex) {
                    boolean test = "test".equals(operation.path("op").asText());
                    throw new Refusal(400, test ? TEST_FAILED_ERROR_CODE : INVALID_REQUEST_ERROR_CODE, ex.getMessage());
                }
            }
            List<JsonNode> changed = new ArrayList<>();
            all.fields().forEachRemaining(rule -> {
                if (!rule.getValue().equals(rules.get(rule.getKey()))) {
                    changed.add(rule.getValue());
                }
            });
            rules.clear();
            all.fields().forEachRemaining(rule -> rules.put(rule.getKey(), rule.getValue()));
            respond(exchange, 200, Map.of("items", changed));
        } else if (route.equals("POST " + RULES + "/annotations")) {
            JsonNode annotations = readBody(body);
            if (contentType.contains("donotauthorize")) {
                doNotAuthorize.add(annotations);
            } else if (contentType.contains("customuri")) {
                customUri.add(annotations);
            } else {
                throw new Refusal(415, INVALID_REQUEST_ERROR_CODE, "unknown annotations type " + contentType);
            }
            respond(exchange, 201, annotations);
            System.out.println("  " + annotations);
        } else {
            throw new Refusal(404, INVALID_REQUEST_ERROR_CODE, "no resource " + route);
        }
    }

    private static JsonNode readBody(byte[] body) throws Refusal {
        try {
            return MAPPER.readTree(body);
        } catch (IOException ex) {
            throw new Refusal(400, INVALID_REQUEST_ERROR_CODE, ex.getMessage());
        }
    }

    private void respond(HttpExchange exchange, int status, Object reply) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        String query = exchange.getRequestURI().getQuery();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + (query == null ? "" : "?" + query) + " " + status + (auth == null ? "" : " " + auth.split(" ")[0]);
        requests.add(line);
        System.out.println(line);
    }

    private static final class Refusal extends Exception {

        private final int status;

        private final int errorCode;

        Refusal(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }
}
