/*
 * Заглушка сервера словарей (http://api.example), которого здесь нет.
 * Хранит списки слов в папке как <язык>-<версия>.txt; старшая версия языка - его текущий список.
 *   /api/<язык>/index.php  -> {"version": N, "url": "http://<host>/lists/<язык>-<N>.txt"}, 404 если списка нет
 *   /lists/<файл>          -> сам список (строки слов через запятую), 500 если его нельзя прочитать
 * Приложение ходит по своим адресам как есть: start() направляет на заглушку стандартные
 * настройки прокси JVM (http.proxyHost=127.0.0.1, http.proxyPort=<порт заглушки>).
 */
package dictionaryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class DictionaryServer {
    private static final Pattern LIST = Pattern.compile("(.+)-(\\d+)\\.txt");
    private final Path folder;
    private HttpServer server;
    /** пути всех запросов, по порядку */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public DictionaryServer(Path folder) {
        this.folder = folder;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    /** номер старшей версии списка языка, -1 если списка нет */
    private int currentVersion(String language) throws IOException {
        int version = -1;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher m = LIST.matcher(file.getFileName().toString());
                if (m.matches() && m.group(1).equals(language)) {
                    version = Math.max(version, Integer.parseInt(m.group(2)));
                }
            }
        }
        return version;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String[] parts = path.split("/");
        int code = 404;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        try {
            if (parts.length == 4 && parts[1].equals("api") && parts[3].equals("index.php")) {
                int version = currentVersion(parts[2]);
                if (version >= 0) {
                    String url = "http://" + exchange.getRequestHeaders().getFirst("Host")
                            + "/lists/" + parts[2] + "-" + version + ".txt";
                    body = ("{\"version\": " + version + ", \"url\": \"" + url + "\"}").getBytes(StandardCharsets.UTF_8);
                    type = "application/json";
                    code = 200;
                }
            } else if (parts.length == 3 && parts[1].equals("lists")) {
                body = Files.readAllBytes(folder.resolve(parts[2]));
                code = 200;
            }
        } catch (IOException e) {
            code = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
