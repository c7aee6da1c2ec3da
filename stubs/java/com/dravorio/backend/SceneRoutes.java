// Part of the stand-in backend (see Backend): the scene catalogue (scene/getSceneList) and the
// scenes' files under /scene/: <id>.png (icon) and <id>.zip (package: bg.jpg, action_main.gif,
// action_11..15.gif, fall_1..3.gif, fall_with.gif), each picture one plain colour of the scene.
package com.dravorio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static com.dravorio.backend.Store.rec;

public class SceneRoutes implements HttpHandler {

    public static final String PREFIX = "/scene/";

    /** Scene id → name, version and colour. */
    static final Object[][] SCENES = {{1, "海边", "1", 0x4FC3F7}, {2, "森林", "1", 0x81C784}};

    static void register(final Backend b) {
        b.store.products.add(rec("productType", "2", "productId", "2", "productPrice", "6", "productName", "森林"));
        b.store.products.add(rec("productType", "1", "productId", "2", "productPrice", "6", "productName", "主播2"));
        b.route("scene/getSceneList", c -> {
            String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + b.port() + PREFIX;
            List<Object> list = new ArrayList<>();
            for (Object[] scene : SCENES)
                list.add(rec("product", rec("productId", scene[0], "productName", scene[1]), "version", scene[2],
                        "url", base + scene[0] + ".zip", "icon", base + scene[0] + ".png"));
            return list;
        });
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PREFIX.length());
        byte[] body = null;
        for (Object[] scene : SCENES)
            if (name.equals(scene[0] + ".png"))
                body = picture((Integer) scene[3], "png", 48, 48);
            else if (name.equals(scene[0] + ".zip"))
                body = pack((Integer) scene[3]);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        if (body != null)
            out.write(body);
        out.close();
    }

    private static byte[] pack(int rgb) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(buf);
        add(zip, "bg.jpg", picture(rgb, "jpg", 90, 160));
        add(zip, "action_main.gif", picture(rgb, "gif", 40, 40));
        for (int i = 11; i <= 15; i++)
            add(zip, "action_" + i + ".gif", picture(rgb ^ (i * 0x0F0F0F), "gif", 40, 40));
        for (int i = 1; i <= 3; i++)
            add(zip, "fall_" + i + ".gif", picture(rgb ^ (i * 0x3F0000), "gif", 40, 40));
        add(zip, "fall_with.gif", picture(~rgb, "gif", 40, 40));
        zip.close();
        return buf.toByteArray();
    }

    private static void add(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] picture(int rgb, String format, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, new Color(rgb & 0xFFFFFF).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
