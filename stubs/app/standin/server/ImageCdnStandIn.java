// Stand-in for the music app's image CDN (i.scdn.co): /image/<id> (40 hex digits) answers a small
// JPEG it makes from the id, one solid colour per id; any other path is 404. It counts what it serves.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class ImageCdnStandIn {
    private static final int SIZE = 64;
    private static final Map<String, Integer> SERVED = new ConcurrentHashMap<>();

    private ImageCdnStandIn() {
    }

    static void register() {
        StandInServer.register("i.scdn.co", ImageCdnStandIn::image);
    }

    /** The colour (0xRRGGBB) of the image for an id: a vivid hue taken from the id. */
    public static int colorOf(String id) {
        float hue = (id.hashCode() & 0xFFFF) / 65536f;
        return Color.HSBtoRGB(hue, 0.75f, 0.8f) & 0xFFFFFF;
    }

    /** How many times the image for an id was served. */
    public static int served(String id) {
        return SERVED.getOrDefault(id, 0);
    }

    private static void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.matches("/image/[0-9a-f]{40}")) {
            StandInServer.send(ex, 404, "text/plain", "no image at " + path);
            return;
        }
        String id = path.substring("/image/".length());
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) img.setRGB(x, y, colorOf(id));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        byte[] jpeg = out.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, jpeg.length);
        ex.getResponseBody().write(jpeg);
        SERVED.merge(id, 1, Integer::sum);
    }
}
