/*
 * Backend stand-in: the endpoints of studying course chapters (materials, transcoding status) and the
 * material files themselves. Progress (PUT notification/user-task/{id}/) and the course outline
 * (GET {v2}course/{id}/) are TaskApi's, on its "usertasks" and "courses".
 *
 * Records (tables of the Store):
 *
 * "materials": one uploaded file a course section's url points at (MEDIA + path)
 *   {id, path, kind, title, pages? (pdf, pages), duration? (ms; video), audio? (video: an audio copy
 *    path + ".mp3" exists)}
 *   kind "pdf":   served split in segments of SEGMENT_PAGES pages, described by path + ".manlist"
 *   kind "pages": a document converted to page images, described by path + ".gkp" (no .manlist)
 *   kind "video": path itself, its audio copy, and a transcoded copy (see transcode-status)
 *   kind "html":  a page
 *
 * The files are made from the record when asked for (small PDFs with a line of text per page, grey PNG
 * pages with one band per page number, silent MP3 frames, an MP4 header with a stream-sized body: the
 * players under Robolectric do not decode, they take the length from the material's duration). They are
 * served on the backend's host name at port 8443 (BackendServer answers only /api/ on 443), below
 * /media/, as a CDN would, without a token; a "Range: bytes=n-" request gets the rest of the file
 * (downloads resume).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.BackendServer.Reply;

public final class StudyApi {

    /** Address of the material files: a section's url is MEDIA + a material's path. */
    public static final String MEDIA = "https://lenovo-international.mlpplus.learnhub.example:8443/media/";

    /** Pages per PDF segment (MPSPDFPager counts book-wide pages with this size). */
    static final int SEGMENT_PAGES = 3;

    private StudyApi() {
    }

    static void register() throws Exception {
        // GET {v1}material/transcode-status/?url={material url} → {code, detail: {items: [source, transcoded],
        // res_domain}}; the app plays res_domain + items[1].key
        BackendServer.route("GET", "v1", "material/transcode-status/", r -> {
            JSONObject material = materialAt(r.store, String.valueOf(r.query.get("url")));
            if (material == null || !"video".equals(material.optString("kind"))) {
                return Reply.error(404, "No such video.");
            }
            String path = material.getString("path");
            JSONArray items = new JSONArray()
                    .put(new JSONObject().put("key", path).put("format", "source"))
                    .put(new JSONObject().put("key", transcoded(path)).put("format", "mp4"));
            return Reply.code(0, new JSONObject().put("items", items).put("res_domain", MEDIA));
        });

        // the backend's certificate, with Conscrypt's TLS as BackendServer's
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("test.server.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer media = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        media.setHttpsConfigurator(new HttpsConfigurator(ssl));
        media.createContext("/media/", StudyApi::serveFile);
        media.setExecutor(Executors.newFixedThreadPool(2));
        media.start();
    }

    /** The material whose file is at this address (…/media/ + path), or null. */
    private static JSONObject materialAt(Store store, String url) throws JSONException {
        int at = url.indexOf("/media/");
        return at < 0 ? null : store.find("materials", "path", url.substring(at + "/media/".length()));
    }

    /** The bytes of a file below /media/ as the store's materials make them, or null when there is none. */
    public static byte[] file(Store store, String path) throws JSONException {
        JSONArray all = store.table("materials");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            String own = m.getString("path");
            String kind = m.optString("kind");
            String base = base(own);
            String title = m.optString("title");
            int pages = m.optInt("pages");
            if ("pdf".equals(kind)) {
                if (path.equals(own)) {
                    return pdf(title, 1, pages, pages);
                } else if (path.equals(own + ".manlist")) {
                    return text(manlist(m));
                }
                for (int s = 0; s * SEGMENT_PAGES < pages; s++) {
                    if (path.equals(base + "_" + s + ".pdf")) {
                        return pdf(title, s * SEGMENT_PAGES + 1, Math.min(pages, (s + 1) * SEGMENT_PAGES), pages);
                    }
                }
            } else if ("pages".equals(kind)) {
                if (path.equals(own + ".gkp")) {
                    return text(gkp(m));
                }
                for (int p = 1; p <= pages; p++) {
                    if (path.equals(base + "_" + p + ".png")) {
                        return png(p);
                    }
                }
            } else if ("video".equals(kind)) {
                if (path.equals(own) || path.equals(transcoded(own))) {
                    return mp4(m.optInt("duration"));
                } else if (path.equals(own + ".mp3") && m.optBoolean("audio")) {
                    return mp3(m.optInt("duration"));
                }
            } else if ("html".equals(kind) && path.equals(own)) {
                return text("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>");
            }
        }
        return null;
    }

    /** Answers a GET (or HEAD) of /media/{path}. */
    public static void serveFile(HttpExchange exchange) throws IOException {
        byte[] body = null;
        try {
            Store store = BackendServer.store();
            synchronized (store) {
                body = file(store, exchange.getRequestURI().getPath().substring("/media/".length()));
                store.calls.add(exchange.getRequestMethod() + " media " + exchange.getRequestURI().getPath().substring(7)
                        + " " + (body == null ? 404 : 200));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int status = body == null ? 404 : 200;
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (body != null && range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= body.length) {
                status = 416;
            } else {
                status = 206;
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
        }
        int length = status == 200 || status == 206 ? body.length - from : 0;
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, length == 0 || head ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        if (length > 0 && !head) {
            out.write(body, from, length);
        }
        out.close();
    }

    /** PDFManlist: {total_pages, detail: [segment file names], ver, pdf_count, pre, last_pages}. */
    private static String manlist(JSONObject m) throws JSONException {
        String path = m.getString("path");
        String name = base(path).substring(path.lastIndexOf('/') + 1);
        int pages = m.optInt("pages");
        JSONArray detail = new JSONArray();
        for (int s = 0; s * SEGMENT_PAGES < pages; s++) {
            detail.put(name + "_" + s + ".pdf");
        }
        int last = pages - (detail.length() - 1) * SEGMENT_PAGES;
        return new JSONObject().put("total_pages", pages).put("detail", detail).put("ver", 1)
                .put("pdf_count", detail.length()).put("pre", MEDIA + folder(path)).put("last_pages", last).toString();
    }

    /** PDFGkp: {"gkp": {"pre", "detail": [{"fn"}]}}, one image per page. */
    private static String gkp(JSONObject m) throws JSONException {
        String path = m.getString("path");
        String name = base(path).substring(path.lastIndexOf('/') + 1);
        JSONArray detail = new JSONArray();
        for (int p = 1; p <= m.optInt("pages"); p++) {
            detail.put(new JSONObject().put("fn", name + "_" + p + ".png"));
        }
        return new JSONObject().put("gkp", new JSONObject().put("pre", MEDIA + folder(path)).put("detail", detail))
                .toString();
    }

    private static String folder(String path) {
        return path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
    }

    /** The path without its file extension. */
    private static String base(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    private static String transcoded(String path) {
        return base(path) + "_sd.mp4";
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A PDF of pages first..last of a document of total pages, each saying its title and number. */
    static byte[] pdf(String title, int first, int last, int total) {
        int count = last - first + 1;
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[3 + 2 * count];
        offsets[0] = out.length();
        out.append("1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        offsets[1] = out.length();
        out.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(count).append(" >> endobj\n");
        offsets[2] = out.length();
        out.append("3 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> endobj\n");
        for (int i = 0; i < count; i++) {
            String stream = "BT /F1 16 Tf 30 300 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj 0 -30 Td (Page "
                    + (first + i) + " of " + total + ") Tj ET";
            offsets[3 + 2 * i] = out.length();
            out.append(4 + 2 * i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Resources << /Font << /F1 3 0 R >> >> /Contents ")
                    .append(5 + 2 * i).append(" 0 R >> endobj\n");
            offsets[4 + 2 * i] = out.length();
            out.append(5 + 2 * i).append(" 0 obj << /Length ").append(stream.length()).append(" >> stream\n")
                    .append(stream).append("\nendstream endobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(offsets.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer << /Size ").append(offsets.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return text(out.toString());
    }

    /** A 60x80 grey PNG page with as many dark bands as its page number. */
    static byte[] png(int page) {
        int w = 60;
        int h = 80;
        byte[] raw = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++) {
            boolean band = y % 10 >= 5 && y / 10 < page;
            for (int x = 0; x < w; x++) {
                raw[y * (w + 1) + 1 + x] = (byte) (band ? 0x40 : 0xE0);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 0, 0, 0, 0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        int[] numbers = {data.length, (int) crc.getValue()};
        out.write(new byte[] {(byte) (numbers[0] >>> 24), (byte) (numbers[0] >>> 16), (byte) (numbers[0] >>> 8),
                (byte) numbers[0]}, 0, 4);
        out.write(name, 0, 4);
        out.write(data, 0, data.length);
        out.write(new byte[] {(byte) (numbers[1] >>> 24), (byte) (numbers[1] >>> 16), (byte) (numbers[1] >>> 8),
                (byte) numbers[1]}, 0, 4);
    }

    /** Silent MPEG-1 layer III frames (32 kbit/s, 44.1 kHz, 1152 samples each) for the duration. */
    static byte[] mp3(int durationMs) {
        int frames = (int) (durationMs * 44100L / 1152 / 1000);
        int size = 144 * 32000 / 44100;
        byte[] out = new byte[frames * size];
        for (int f = 0; f < frames; f++) {
            out[f * size] = (byte) 0xFF;
            out[f * size + 1] = (byte) 0xFB;
            out[f * size + 2] = (byte) 0x10;
            out[f * size + 3] = (byte) 0xC4;
        }
        return out;
    }

    /** An MP4 "ftyp" header and an "mdat" box of a 4 kB/s stream's length (not a decodable picture). */
    static byte[] mp4(int durationMs) {
        int data = Math.max(1, durationMs / 1000) * 4096;
        byte[] out = new byte[24 + 8 + data];
        byte[] head = text("\0\0\0\u0018ftypisom\0\0\0\u0001isommp41");
        System.arraycopy(head, 0, out, 0, 24);
        int box = 8 + data;
        out[24] = (byte) (box >>> 24);
        out[25] = (byte) (box >>> 16);
        out[26] = (byte) (box >>> 8);
        out[27] = (byte) box;
        System.arraycopy(text("mdat"), 0, out, 28, 4);
        for (int i = 0; i < data; i++) {
            out[32 + i] = (byte) (i * 31);
        }
        return out;
    }
}
