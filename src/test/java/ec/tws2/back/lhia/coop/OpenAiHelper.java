/*
 * Runs one local HTTP server that stands in for the OpenAI endpoints. It starts on the first call
 * to url, which returns the address that the service is pointed at. Each handler parses the JSON
 * request and answers with JSON built from it. The completion text comes from a static field that
 * tests assign before asking.
 */
package ec.tws2.back.lhia.coop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the service's OpenAI calls in tests: an embedding made of the text's words, the chat
 * completion echoing the last message sent, and the completion that the test sets.
 */
final class OpenAiHelper {

    /**
     * Shared by every test and read by the server thread, hence volatile; each test sets it before
     * the question that needs it.
     */
    static volatile String completion = "{}";
    private static HttpServer server;

    /**
     * Synchronized so that concurrent first calls create and start a single server.
     */
    static synchronized String url(String path) {
        if (server == null) {
            try {
                // Port 0 lets the system choose a free port, which is read back below.
                server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            handle("/embeddings", request -> new JSONObject().put("data", new JSONArray()
                    .put(new JSONObject().put("embedding", embedding(request.getString("input"))))));
            // Contexts match by path prefix, so requests under /chat are answered here, with the
            // last message's content returned as the assistant's reply.
            handle("/chat", request -> {
                JSONArray messages = request.getJSONArray("messages");
                String last = messages.getJSONObject(messages.length() - 1).getString("content");
                return choice(new JSONObject().put("message", new JSONObject().put("role", "assistant").put("content", last)));
            });
            // The leading newline comes before whatever the test assigned to completion.
            handle("/completions", request -> choice(new JSONObject().put("text", "\n" + completion)));
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Each word of four letters or more counts once in its own dimension. */
    static JSONArray embedding(String text) {
        // Words are split on anything that is not a letter, so digits and punctuation drop out.
        // For example, "de" and "12" are skipped, while "horario" sets one dimension to 1; a
        // repeated word still gives 1. floorMod keeps negative hash codes within 0..1023.
        double[] vector = new double[1024];
        for (String word : text.toLowerCase().split("[^\\p{L}]+")) {
            if (word.length() >= 4) {
                vector[Math.floorMod(word.hashCode(), vector.length)] = 1;
            }
        }
        return new JSONArray(vector);
    }

    private static JSONObject choice(JSONObject choice) {
        return new JSONObject().put("choices", new JSONArray().put(choice));
    }

    private static void handle(String path, Function<JSONObject, JSONObject> answer) {
        server.createContext(path, (HttpExchange exchange) -> {
            // The request body is read as UTF-8 and must be a JSON object.
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.apply(request).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length is that of the encoded bytes, so accented text is sent whole.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
