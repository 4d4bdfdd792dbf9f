// Stand-in for the vision server behind MobileVLMBridge ("<serverUrl>/api/vlm"): no vision-language
// model can be had here. POST {"prompt", "image" (Base64 JPEG)} answers 200 {"text"}: the prompt with
// the image's width, height and mean colour; an empty or missing prompt, or no decodable image, gets 400.
// Start: java stubs/VlmServer.java PORT (0: a free one); it listens on 127.0.0.1 and prints its port.
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class VlmServer {
    static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    static String describe(String body) {
        String prompt = field(body, "prompt");
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(field(body, "image").replace("\\/", "/"))));
        } catch (Exception e) {
            return null;
        }
        if (prompt.isEmpty() || image == null) return null;
        long r = 0, g = 0, b = 0, n = (long) image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
            }
        }
        return String.format("%s [%dx%d, mean #%02x%02x%02x]", prompt, image.getWidth(), image.getHeight(), r / n, g / n, b / n);
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/vlm", exchange -> {
            String text = describe(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = (text == null ? "{\"error\": \"bad request\"}" : "{\"text\": \"" + text + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(text == null ? 400 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }
}
