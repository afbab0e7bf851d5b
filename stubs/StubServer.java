/*
 * Stand-in for the recharge server, which cannot be had here. It answers login.aspx from an accounts file,
 * read again at each request, and serves the slider images of stubs/images at /images/.
 * Run from the project's root: java stubs/StubServer.java [port [accounts file]]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class StubServer
{
    private static final Path IMAGES = Paths.get("stubs", "images");

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/accounts.properties"));
        System.out.println("Recharge server stand-in on http://localhost:" + port + "/");
    }

    public static HttpServer start(int port, Path accounts) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login.aspx", exchange -> reply(exchange, 200, login(exchange, accounts).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/images/", exchange ->
        {
            Path image = IMAGES.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(image))
                reply(exchange, 200, Files.readAllBytes(image));
            else
                reply(exchange, 404, new byte[0]);
        });
        server.start();
        return server;
    }

    // <user>.Password is the account's password; every other <user>.<tag> answers as that tag, over the *.<tag>
    // defaults; sliderimage lists the account's images, each answered as a <slider> with its URL here.
    private static String login(HttpExchange exchange, Path accountsFile) throws IOException
    {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        Properties accounts = new Properties();
        try (Reader reader = Files.newBufferedReader(accountsFile, StandardCharsets.UTF_8))
        {
            accounts.load(reader);
        }
        String user = query.getOrDefault("UserName", "");
        String password = accounts.getProperty(user + ".Password");
        if (user.isEmpty() || password == null || !password.equals(query.get("Password")))
            return "<data><status>Failure</status><message>Invalid user ID or password</message></data>";
        Map<String, String> tags = new TreeMap<>();
        for (String key : accounts.stringPropertyNames())
            if (key.startsWith(user + "."))
                tags.put(key.substring(user.length() + 1), accounts.getProperty(key));
        for (String key : accounts.stringPropertyNames())
            if (key.startsWith("*."))
                tags.putIfAbsent(key.substring(2), accounts.getProperty(key));
        tags.remove("Password");
        String images = tags.remove("sliderimage");
        StringBuilder xml = new StringBuilder("<data><status>Success</status><message>Login successful</message>");
        for (Map.Entry<String, String> tag : tags.entrySet())
            xml.append('<').append(tag.getKey()).append('>').append(escape(tag.getValue())).append("</").append(tag.getKey()).append('>');
        String imageRoot = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
        for (String image : images == null ? new String[0] : images.trim().split("\\s+"))
            if (!image.isEmpty())
                xml.append("<slider><sliderimage>").append(escape(imageRoot + image)).append("</sliderimage></slider>");
        return xml.append("</data>").toString();
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
