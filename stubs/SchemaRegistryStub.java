// Stand-in for a schema registry server: the part of its REST API that SchemaRegistryClient calls
// (register a subject's schema, latest version of a subject, schema by id, list subjects), keeping
// what it is sent in memory. Run by single-file source launch: java stubs/SchemaRegistryStub.java 8081

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchemaRegistryStub {
    // Schemas are kept as the JSON string literals they were sent as, so they go back out unchanged.
    static final ArrayList<String> schemas = new ArrayList<>();
    static final ArrayList<String> types = new ArrayList<>();
    static final LinkedHashMap<String, ArrayList<Integer>> subjects = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SchemaRegistryStub::handle);
        server.start();
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m;
        if (path.equals("/subjects")) {
            ArrayList<String> names = new ArrayList<>();
            for (String s : subjects.keySet())
                names.add("\"" + s + "\"");
            reply(ex, 200, "[" + String.join(",", names) + "]");
        } else if ((m = Pattern.compile("/subjects/([^/]+)/versions").matcher(path)).matches() && ex.getRequestMethod().equals("POST")) {
            String schema = literal(body, "schema");
            String type = literal(body, "schemaType");
            // The same schema and type keep one id; registering it again under a subject adds no version.
            int id = 0;
            for (int i = 0; i < schemas.size() && id == 0; i++)
                if (schemas.get(i).equals(schema) && String.valueOf(types.get(i)).equals(String.valueOf(type)))
                    id = i + 1;
            if (id == 0) {
                schemas.add(schema);
                types.add(type);
                id = schemas.size();
            }
            ArrayList<Integer> versions = subjects.computeIfAbsent(m.group(1), k -> new ArrayList<>());
            if (!versions.contains(id))
                versions.add(id);
            reply(ex, 200, "{\"id\":" + id + "}");
        } else if ((m = Pattern.compile("/subjects/([^/]+)/versions/latest").matcher(path)).matches()) {
            ArrayList<Integer> versions = subjects.get(m.group(1));
            if (versions == null) {
                reply(ex, 404, "{\"error_code\":40401,\"message\":\"Subject '" + m.group(1) + "' not found.\"}");
                return;
            }
            int id = versions.get(versions.size() - 1);
            reply(ex, 200, "{\"subject\":\"" + m.group(1) + "\",\"version\":" + versions.size() + ",\"id\":" + id
                    + ",\"schema\":" + schemas.get(id - 1) + (types.get(id - 1) == null ? "" : ",\"schemaType\":" + types.get(id - 1)) + "}");
        } else if ((m = Pattern.compile("/schemas/ids/(\\d+)").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (id < 1 || id > schemas.size())
                reply(ex, 404, "{\"error_code\":40403,\"message\":\"Schema " + id + " not found\"}");
            else
                reply(ex, 200, "{\"schema\":" + schemas.get(id - 1) + "}");
        } else {
            reply(ex, 404, "{\"error_code\":404,\"message\":\"HTTP 404 Not Found\"}");
        }
    }

    // The JSON string literal, quotes included, that is the value of key in a flat object; null if absent.
    static String literal(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"").matcher(json);
        if (!m.find())
            return null;
        int i = m.end();
        while (json.charAt(i) != '"')
            i += (json.charAt(i) == '\\') ? 2 : 1;
        return json.substring(m.end() - 1, i + 1);
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.schemaregistry.v1+json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
