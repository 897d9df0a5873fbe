// Stand-in for the OpenAI API, for runs on this machine only; not the real service. It answers the
// three calls the service makes, computing each answer from the request:
//   POST /v1/embeddings        {"input"}    -> {"data":[{"embedding":[...]}]}: the input's words (4 letters
//                              or more, accents dropped) hashed into 512 dimensions and normalized, so
//                              texts that share words score high on cosine similarity;
//   POST /v1/chat/completions  {"messages"} -> {"choices":[{"message":{"content"}}]}: the SECCION text that
//                              the last user message carries, or, without one, the system message's last
//                              sentence;
//   POST /v1/completions       {"prompt"}   -> {"choices":[{"text"}]}: the JSON the prompt asks for, read off
//                              the member's text that the prompt embeds: persona and monto for a transfer;
//                              monto, interesAnual (the rate the prompt gives for the credit's kind, else 0)
//                              and plazoMeses for a credit; 0 where the text gives none.
// Run: java -cp <org.json jar> stubs/OpenAi.java [port, 8181 by default]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAi {

    static final int DIMENSIONS = 512;
    static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d+)?");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/embeddings", exchange -> {
            JSONArray vector = new JSONArray(embedding(request(exchange).getString("input")));
            answer(exchange, new JSONObject().put("object", "list")
                    .put("data", new JSONArray().put(new JSONObject().put("object", "embedding").put("index", 0).put("embedding", vector))));
        });
        server.createContext("/v1/chat/completions", exchange -> {
            String content = chat(request(exchange).getJSONArray("messages"));
            answer(exchange, new JSONObject().put("object", "chat.completion").put("choices", new JSONArray().put(new JSONObject()
                    .put("index", 0).put("finish_reason", "stop")
                    .put("message", new JSONObject().put("role", "assistant").put("content", content)))));
        });
        server.createContext("/v1/completions", exchange -> {
            String text = completion(request(exchange).getString("prompt"));
            answer(exchange, new JSONObject().put("object", "text_completion")
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", "stop").put("text", "\n\n" + text))));
        });
        server.start();
        System.out.println("OpenAI stand-in on http://localhost:" + port + "/v1");
    }

    static double[] embedding(String text) {
        double[] vector = new double[DIMENSIONS];
        String plain = Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        for (String word : plain.split("[^\\p{L}\\p{N}]+")) {
            if (word.length() >= 4) {
                vector[Math.floorMod(word.hashCode(), DIMENSIONS)] += 1;
            }
        }
        double norm = 0;
        for (double value : vector) {
            norm += value * value;
        }
        for (int i = 0; norm > 0 && i < DIMENSIONS; i++) {
            vector[i] /= Math.sqrt(norm);
        }
        return vector;
    }

    static String chat(JSONArray messages) {
        String system = "";
        String user = "";
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getString("role").equals("system")) {
                system = message.getString("content");
            } else if (message.getString("role").equals("user")) {
                user = message.getString("content");
            }
        }
        Matcher section = Pattern.compile("SECCION:(.*)").matcher(user);
        if (section.find()) {
            return section.group(1).trim();
        }
        String[] sentences = system.trim().split("(?<=\\.)\\s+");
        return sentences[sentences.length - 1];
    }

    static String completion(String prompt) {
        Matcher quoted = Pattern.compile("del siguiente texto: (.*?) (?:si el monto|y presentamelo)", Pattern.DOTALL).matcher(prompt);
        String text = quoted.find() ? quoted.group(1) : "";
        if (!prompt.contains("interesAnual")) {
            Matcher amount = NUMBER.matcher(text);
            int to = text.lastIndexOf(" a ");
            String persona = to < 0 ? "" : text.substring(to + 3).replaceAll("\\s+de\\s+\\$?\\d.*$", "").replaceAll("[.!?]+$", "").trim();
            return new JSONObject().put("persona", persona).put("monto", amount.find() ? number(amount.group()) : 0).toString();
        }
        double monto = 0;
        double plazo = 0;
        Matcher amount = Pattern.compile("(" + NUMBER.pattern() + ")(\\s*(?:mes|año|ano))?", Pattern.CASE_INSENSITIVE).matcher(text);
        while (amount.find()) {
            if (amount.group(2) == null) {
                monto = monto == 0 ? number(amount.group(1)) : monto;
            } else {
                plazo = number(amount.group(1)) * (amount.group(2).trim().toLowerCase().startsWith("mes") ? 1 : 12);
            }
        }
        double interes = 0;
        Matcher rate = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s+(?:es\\s+)?para\\s+credito\\s+(?:de\\s+)?(\\p{L}+)").matcher(prompt);
        while (rate.find()) {
            for (String word : text.toLowerCase().split("[^\\p{L}]+")) {
                if (sameWord(rate.group(2).toLowerCase(), word)) {
                    interes = Double.parseDouble(rate.group(1));
                }
            }
        }
        return new JSONObject().put("monto", monto).put("interesAnual", interes).put("plazoMeses", plazo).toString();
    }

    /** The prompt's word, or the prompt's word with one letter left out as a typo, as in "cosumo". */
    static boolean sameWord(String promptWord, String word) {
        if (word.length() < 4 || word.length() - promptWord.length() > 1 || word.length() < promptWord.length()) {
            return false;
        }
        int matched = 0;
        for (char c : word.toCharArray()) {
            if (matched < promptWord.length() && promptWord.charAt(matched) == c) {
                matched++;
            }
        }
        return matched == promptWord.length();
    }

    static double number(String text) {
        return Double.parseDouble(text.replace(',', '.'));
    }

    static JSONObject request(HttpExchange exchange) throws IOException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
