// Stand-in for the back-office web server that CommServer posts to; not the real server.
// It answers the four actions by the last part of their path, from the data in
// stubs/webserver.properties, and stores uploads in a folder.
// Run: java stubs/WebServer.java <localhost port> <data file> <upload folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        data.load(new FileReader(args[1]));
        Path uploads = Files.createDirectories(Path.of(args[2]));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = readForm(exchange);
            String answer;
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "validateUser.action":
                    answer = String.valueOf(form.get("password").equals(data.getProperty("user." + form.get("username"))));
                    break;
                case "fetchRetailerList.action":
                    answer = data.getProperty("agent." + form.get("userId"), "");
                    break;
                case "offlineAfterFreezeUpload.action":
                    String fileName = Path.of(form.get("fileName")).getFileName().toString();
                    byte[] file = form.get("file").getBytes(StandardCharsets.ISO_8859_1);
                    Files.write(uploads.resolve(fileName), file);
                    answer = "Received " + fileName + ": " + file.length + " bytes";
                    break;
                case "setAFUTime.action":
                    answer = "AFU time set for " + form.get("userId") + " by " + form.get("userName");
                    break;
                default:
                    answer = null;
            }
            System.out.println(path + " " + answer);
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Web server stand-in on http://localhost:" + args[0] + "/");
    }

    /** Multipart form fields by name, each byte kept as one ISO-8859-1 character. */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.replaceAll(".*boundary=([^;]*).*", "$1");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (start >= 0 && name.find()) {
                form.put(name.group(1), part.substring(start + 4, part.length() - 2));
            }
        }
        return form;
    }
}
