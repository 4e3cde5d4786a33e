package BelmeVo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;

/**
 * A client of the schema-registry REST API at RegistryUrl. A topic's value schema is registered
 * under the subject topic-value and its key schema under topic-key.
 */
public class SchemaRegistryClient {
    private static final String MEDIA_TYPE = "application/vnd.schemaregistry.v1+json";
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpClient http = HttpClient.newHttpClient();
    private final String url;
    private final JobLogger logger;

    public SchemaRegistryClient(String url, JobLogger logger) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.logger = logger;
    }

    // Registers the schema as the latest version of the topic's value subject; returns its id.
    public int registerSchema(String topic, String schema, SchemaType type) throws CommandException {
        return call("/subjects/" + topic + "-value/versions", JSON.createObjectNode().put("schema", schema).toString()).get("id").asInt();
    }

    public SchemaReference getLatest(String subject) throws CommandException {
        JsonNode n = call("/subjects/" + subject + "/versions/latest", null);
        return new SchemaReference(subject, n.get("id").asInt(), n.get("schema").asText());
    }

    // The schema text registered under id.
    public String getSchema(int id) throws CommandException {
        return call("/schemas/ids/" + id, null).get("schema").asText();
    }

    public ArrayList<String> getSubjects() throws CommandException {
        ArrayList<String> subjects = new ArrayList<String>();
        for (JsonNode n : call("/subjects", null))
            subjects.add(n.asText());
        return subjects;
    }

    // A GET, or a POST of body when there is one.
    private JsonNode call(String path, String body) throws CommandException {
        String method = (body == null) ? "GET" : "POST";
        if (logger != null)
            logger.log(2, LogCategory.SCHEMA_REGISTRY, method + " " + url + path);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path)).header("Accept", MEDIA_TYPE);
        if (body != null)
            request.header("Content-Type", MEDIA_TYPE).POST(HttpRequest.BodyPublishers.ofString(body));
        try {
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2)
                throw ExceptionFactory.create(MessageFormatter.message("Schema registry request {0} {1} failed with HTTP {2}: {3}",
                        method, path, response.statusCode(), response.body()).build());
            return JSON.readTree(response.body());
        } catch (IOException | InterruptedException ex) {
            throw ExceptionFactory.wrap(ex);
        }
    }
}
