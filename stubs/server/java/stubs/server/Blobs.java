// Stand-in for the files on the content host: course packages, media, attachments, evidence and the app resource packs, built at start.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static stubs.server.StubServer.str;

final class Blobs {
    /** path on the content host ("/<scope host>/<ref>/<file>") → bytes */
    final Map<String, byte[]> files = new HashMap<>();

    Blobs(Platform platform, JsonObject content, Map<String, JsonObject> scopes) throws Exception {
        JsonObject pages = content.getAsJsonObject("pages");
        for (String host : scopes.keySet()) {
            String root = "/" + host + "/";
            for (JsonObject it : platform.items) {
                String type = str(it, "Type"), dir = root + str(it, "Id") + "/";
                if (type.equals("tincan") || type.equals("scorm")) {
                    Map<String, byte[]> pkg = new LinkedHashMap<>();
                    pkg.put(type.equals("tincan") ? "tincan.xml" : "imsmanifest.xml", utf8(type.equals("tincan") ? tincanXml(it) : manifest(it)));
                    pkg.put(str(it, "LaunchPath"), utf8(page(str(pages, type), it)));
                    pkg.forEach((name, bytes) -> files.put(dir + name, bytes));
                    files.put(dir + "package.zip", zip(pkg));
                    if (type.equals("scorm")) files.put(dir + ".orbit/bridge/index.html", utf8(str(pages, "bridge")));
                } else if (!str(it, "OriginalFilename").isEmpty()) {
                    files.put(dir + str(it, "OriginalFilename"), media(str(it, "OriginalFilename"), str(it, "Name") + "\n\n" + str(it, "Description")));
                }
            }
            for (Map.Entry<String, JsonElement> e : platform.attachments.entrySet())
                for (JsonElement a : e.getValue().getAsJsonArray())
                    files.put(root + e.getKey() + "/" + str(a, "launchPath"), media(str(a, "launchPath"), str(a, "text")));
            // Evidence lives under "<task id><learner's SignIn userId>", the path the app builds for it.
            for (JsonObject u : platform.users)
                for (Map.Entry<String, JsonElement> t : Platform.obj(u, "tasks").entrySet())
                    for (JsonElement a : platform.taskState(u, t.getKey()).getAsJsonArray("evidence"))
                        files.put(root + t.getKey() + str(u, "userId") + "/" + str(a, "launchPath"), media(str(a, "launchPath"), str(a, "text")));

            String scopeName = str(scopes.get(host), "name");
            for (Map.Entry<String, JsonElement> lang : content.getAsJsonObject("strings").entrySet()) {
                Map<String, byte[]> pack = new LinkedHashMap<>();
                pack.put("locales.bundle/Localizable.strings", strings(lang.getValue().getAsJsonObject()));
                pack.put("replacement.strings", strings(content.getAsJsonObject("replacement")));
                for (String folder : List.of("legal-info", "user-info")) {
                    StringBuilder order = new StringBuilder();
                    for (Map.Entry<String, JsonElement> doc : content.getAsJsonObject(folder).entrySet()) {
                        order.append(doc.getKey()).append('\n');
                        for (Map.Entry<String, JsonElement> f : doc.getValue().getAsJsonObject().entrySet())
                            pack.put(folder + "/" + doc.getKey() + "/" + f.getKey(), media(f.getKey(), f.getValue().getAsString()));
                    }
                    pack.put(folder + "/order.txt", utf8(order.toString()));
                }
                pack.put("bridge.zip", zip(Map.of(".orbit/bridge/index.html", utf8(str(pages, "bridge")))));
                byte[] zip = zip(pack);
                String base = root + "agylia-app-resources/" + lang.getKey() + "-" + scopeName + "-resources";
                files.put(base + ".zip", zip);
                files.put(base + ".sha", utf8(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip))));
            }
        }
    }

    // ---- text content

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String page(String template, JsonObject it) {
        return template.replace("{{name}}", esc(str(it, "Name"))).replace("{{description}}", esc(str(it, "Description")))
                .replace("{{activity}}", esc(str(it, "ActivityId")));
    }

    static String tincanXml(JsonObject it) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<tincan xmlns=\"http://projecttincan.com/tincan.xsd\"><activities>"
                + "<activity id=\"" + esc(str(it, "ActivityId")) + "\" type=\"http://adlnet.gov/expapi/activities/course\">"
                + "<name>" + esc(str(it, "Name")) + "</name><description lang=\"en-US\">" + esc(str(it, "Description")) + "</description>"
                + "<launch lang=\"en-us\">" + esc(str(it, "LaunchPath")) + "</launch></activity></activities></tincan>\n";
    }

    static String manifest(JsonObject it) {
        String name = esc(str(it, "Name")), href = esc(str(it, "LaunchPath"));
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest identifier=\"" + esc(str(it, "Id")) + "\" version=\"1.2\""
                + " xmlns=\"http://www.imsproject.org/xsd/imscp_rootv1p1p2\" xmlns:adlcp=\"http://www.adlnet.org/xsd/adlcp_rootv1p2\">"
                + "<organizations default=\"org\"><organization identifier=\"org\"><title>" + name + "</title>"
                + "<item identifier=\"i1\" identifierref=\"r1\"><title>" + name + "</title></item></organization></organizations>"
                + "<resources><resource identifier=\"r1\" type=\"webcontent\" adlcp:scormtype=\"sco\" href=\"" + href + "\">"
                + "<file href=\"" + href + "\"/></resource></resources></manifest>\n";
    }

    /** Localizable.strings form: UTF-16 lines "key" = "value"; */
    static byte[] strings(JsonObject map) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : map.entrySet()) out.append('"').append(e.getKey()).append("\" = \"").append(e.getValue().getAsString()).append("\";\n");
        return out.toString().getBytes(StandardCharsets.UTF_16);
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static byte[] media(String name, String text) throws IOException {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "pdf": return pdf(List.of(text.split("\n")));
            case "png": return png(640, 400, name);
            case "wav": return wav(2);
            case "mp4": return mp4(2);
            default: return utf8(text);
        }
    }

    static String mime(String path) {
        switch (path.substring(path.lastIndexOf('.') + 1).toLowerCase()) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "xml": return "application/xml";
            case "zip": return "application/zip";
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "txt": case "sha": case "link": case "eml": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    // ---- binary content

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** One A4 page of Helvetica text lines. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 26 TL 72 770 Td\n");
        for (String l : lines) text.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) out.append(String.format("%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A w×h RGB picture, its colour taken from the seed, with a light disc in the middle. */
    static byte[] png(int w, int h, String seed) {
        try {
            int hash = seed.hashCode(), r = 60 + (hash & 0x7f), g = 60 + (hash >> 8 & 0x7f), b = 60 + (hash >> 16 & 0x7f);
            double radius = Math.min(w, h) / 4.0;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        boolean disc = Math.hypot(x - w / 2.0, y - h / 2.0) < radius;
                        row[1 + 3 * x] = (byte) (disc ? 235 : r);
                        row[2 + 3 * x] = (byte) (disc ? 235 : g);
                        row[3 + 3 * x] = (byte) (disc ? 235 : b);
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    static final int RATE = 8000;

    /** 16-bit mono samples of a 440 Hz tone, little-endian. */
    static byte[] tone(int seconds) {
        ByteBuffer b = ByteBuffer.allocate(RATE * seconds * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE * seconds; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        return b.array();
    }

    static byte[] wav(int seconds) {
        byte[] pcm = tone(seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(utf8("RIFF")).putInt(36 + pcm.length).put(utf8("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16).put(utf8("data")).putInt(pcm.length).put(pcm);
        return b.array();
    }

    /** An MP4 holding one sound track of raw PCM ('sowt'): no picture can be encoded here. */
    static byte[] mp4(int seconds) throws IOException {
        byte[] pcm = tone(seconds), ftyp = box("ftyp", utf8("isom"), ints(512), utf8("isommp41"));
        int n = pcm.length / 2;
        byte[] moov = moov(n, 0);
        moov = moov(n, ftyp.length + moov.length + 8);
        return cat(ftyp, moov, box("mdat", pcm));
    }

    static byte[] moov(int n, int offset) throws IOException {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] sowt = cat(new byte[6], new byte[]{0, 1}, new byte[8], new byte[]{0, 1, 0, 16, 0, 0, 0, 0}, ints(RATE << 16));
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), box("sowt", sowt)), box("stts", ints(0, 1, n, 1)),
                box("stsc", ints(0, 1, 1, n, 1)), box("stsz", ints(0, 2, n)), box("stco", ints(0, 1, offset)));
        byte[] minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, RATE, n), new byte[]{0x55, (byte) 0xc4, 0, 0}),
                box("hdlr", ints(0, 0), utf8("soun"), new byte[13]), minf);
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, n, 0, 0, 0), new byte[]{1, 0, 0, 0}, matrix, ints(0, 0));
        byte[] mvhd = box("mvhd", ints(0, 0, 0, RATE, n, 0x10000), new byte[]{1, 0, 0, 0}, new byte[8], matrix, new byte[24], ints(2));
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = cat(parts);
        return cat(ints(8 + body.length), utf8(type), body);
    }

    static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }
}
