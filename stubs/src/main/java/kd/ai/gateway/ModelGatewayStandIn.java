// Stand-in for the assistant's model gateway, a server that is not here: an HTTP server on this machine's
// loopback address. A POST of a JSON object is answered {"status":true,"data":<that object as JSON text>} (no
// model behind it: it echoes); anything else gets HTTP 400 and {"status":false,"errorCode":"400","message":...}.
//   ModelGatewayStandIn [PORT]   (none or 0: a free port) prints the address to set as eb.ai.gateway.url
package kd.ai.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModelGatewayStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            JsonNode request = null;
            try {
                request = "POST".equals(exchange.getRequestMethod()) ? MAPPER.readTree(exchange.getRequestBody()) : null;
            } catch (IOException e) {
                // not JSON: answered as a bad request
            }
            boolean ok = request != null && request.isObject();
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", ok);
            if (ok) {
                answer.put("data", request.toString());
            } else {
                answer.put("errorCode", "400");
                answer.put("message", "a POST of a JSON object is expected");
            }
            byte[] bytes = MAPPER.writeValueAsString(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(ok ? 200 : 400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
    }
}
