// Replacement for three servers that can't be had: the app's back-end (www.docs-vault.example),
// Intercom's REST API (api.intercom.io) and the Dropbox API v1 (api.dropbox.com and
// api-content.dropbox.com, the Dropbox account being a local folder). One HTTPS server on the
// JDK routes by the Host header and keeps its state in memory. At start keytool makes a
// self-signed certificate for those names into the work folder, with a trust store
// (truststore.jks) and a hosts file (hosts) for the app's JVM:
// -Djdk.net.hosts.file=<work>/hosts -Djavax.net.ssl.trustStore=<work>/truststore.jks
// Run: java stubs.server.ReplacementServer <work folder> [dropbox folder] [port, default 443]
package stubs.server;

import com.pdfjet.A4;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer implements HttpHandler {

    public static final String[] HOSTS = {"www.docs-vault.example", "api.intercom.io", "api.dropbox.com", "api-content.dropbox.com"};
    private static final String PASSWORD = "changeit";
    private static final int DATA_EXTRACTED = 1, DATA_ANALYZING_ABORTED = 131072;

    public static class User {
        public String uid, mail, password, name, access = "0";
        public long created;
        public final Map<String, String> contacts = new LinkedHashMap<>();
        public final Map<String, Map<String, Object>> categories = new LinkedHashMap<>();
        public final Map<String, Document> documents = new LinkedHashMap<>();
        final List<String[]> documentsLog = new ArrayList<>(), categoriesLog = new ArrayList<>();
    }

    public static class Document {
        public String uuid, title, mimeType, text = "", category = "CAT_6", type = "TYPE_SONSTIGE";
        public long created, changed;
        public Long creationDate;
        public int state;
        public List<String> flags = new ArrayList<>(Arrays.asList("inbox")), tags = new ArrayList<>(), contacts = new ArrayList<>();
        public byte[] data, pdf;
        final Map<String, byte[]> previews = new LinkedHashMap<>();
    }

    public final File workDir, dropboxFolder, hostsFile, trustStore;
    public final int port;
    public final String address = System.getProperty("server.address", "127.0.0.1");
    public final List<String> intercomCalls = Collections.synchronizedList(new ArrayList<>());
    /** Every request as "METHOD path", in order; a status in failures answers that request instead. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    public long analysisDelayMillis = 2000;
    /** Status Intercom answers calls with; anything but 200 stands for Intercom failing. */
    public int intercomStatus = 200;
    /** The maintenance message /apiinfo announces; none (the default) means no maintenance. */
    public String maintenance = System.getProperty("server.maintenance");
    public boolean verbose;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final String sessionName = "SESS" + random().substring(0, 12), intercomSecret = random();
    private HttpsServer server;
    private ExecutorService executor;
    private ScheduledExecutorService worker;
    private long now;

    public ReplacementServer(File workDir, int port, File dropboxFolder) {
        this.workDir = workDir;
        this.port = port;
        this.dropboxFolder = dropboxFolder;
        hostsFile = new File(workDir, "hosts");
        trustStore = new File(workDir, "truststore.jks");
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer server = new ReplacementServer(new File(args.length > 0 ? args[0] : "target/server"),
                args.length > 2 ? Integer.parseInt(args[2]) : Integer.getInteger("server.port", 443), args.length > 1 ? new File(args[1]) : null);
        server.verbose = true;
        server.start();
        System.out.println("Serving " + String.join(", ", HOSTS) + " on " + server.address + ":" + server.port + "; app JVM: -Djdk.net.hosts.file="
                + server.hostsFile.getAbsolutePath() + " -Djavax.net.ssl.trustStore=" + server.trustStore.getAbsolutePath());
    }

    public ReplacementServer start() throws Exception {
        workDir.mkdirs();
        File keyStore = new File(workDir, "server.p12"), certificate = new File(workDir, "server.cer");
        if (!keyStore.exists() || !trustStore.exists()) {
            keyStore.delete();
            trustStore.delete();
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOSTS[0],
                    "-ext", "SAN=dns:" + String.join(",dns:", HOSTS), "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-file", certificate.getPath());
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", certificate.getPath(), "-storetype", "JKS",
                    "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
        }
        Files.write(hostsFile.toPath(), (address + " localhost\n" + address + " " + String.join("\n" + address + " ", HOSTS) + "\n").getBytes(StandardCharsets.UTF_8));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keyStore, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        worker = Executors.newSingleThreadScheduledExecutor();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        worker.shutdownNow();
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    // In-process API for tests (and the back-end's own work).

    public synchronized User addUser(String mail, String password, String firstName, String lastName) {
        User user = new User();
        user.uid = String.valueOf(users.size() + 1);
        user.mail = mail;
        user.password = password;
        user.name = (firstName + " " + lastName).trim();
        user.created = now();
        users.put(mail.toLowerCase(Locale.ENGLISH), user);
        return user;
    }

    public synchronized User user(String mail) {
        return users.get(mail.toLowerCase(Locale.ENGLISH));
    }

    /** How many sessions the user has; with end, ends them too (as when they time out). */
    public synchronized int sessions(String mail, boolean end) {
        int count = 0;
        for (Iterator<Map.Entry<String, User>> each = sessions.entrySet().iterator(); each.hasNext(); ) {
            Map.Entry<String, User> session = each.next();
            if (session.getValue() == user(mail)) {
                count++;
                if (end) {
                    tokens.remove(session.getKey());
                    each.remove();
                }
            }
        }
        return count;
    }

    /** A document that is already analysed, in the inbox until its flags change. */
    public synchronized Document addDocument(String mail, String title, String mimeType, byte[] data) {
        User user = user(mail);
        Document document = createDocument(user, title, mimeType, data);
        analyse(user, document);
        return document;
    }

    public synchronized String addContact(String mail, String label) {
        String uuid = UUID.randomUUID().toString();
        user(mail).contacts.put(uuid, label);
        return uuid;
    }

    public synchronized String addCategory(String mail, String title, String style) {
        User user = user(mail);
        String uuid = UUID.randomUUID().toString();
        user.categories.put(uuid, map("uuid", uuid, "title", title, "style", style));
        user.categoriesLog.add(new String[] {uuid, "inserted", String.valueOf(now())});
        return uuid;
    }

    /** Shows a change made to a document's public fields (as by another client) in the journal. */
    public synchronized void documentChanged(String mail, String uuid) {
        User user = user(mail);
        user.documents.get(uuid).changed = now();
        user.documentsLog.add(new String[] {uuid, "updated", String.valueOf(now())});
    }

    private Document createDocument(User user, String title, String mimeType, byte[] data) {
        Document document = new Document();
        document.uuid = UUID.randomUUID().toString();
        document.title = title;
        document.mimeType = mimeType;
        document.data = data;
        document.created = document.changed = now();
        user.documents.put(document.uuid, document);
        user.documentsLog.add(new String[] {document.uuid, "inserted", String.valueOf(now())});
        return document;
    }

    /** Extracts the text and builds the PDF and the previews, then marks the document analysed. */
    private void analyse(User user, Document document) {
        if (user.documents.get(document.uuid) != document) {
            return;
        }
        try {
            if (document.mimeType.startsWith("text/")) {
                document.text = new String(document.data, StandardCharsets.UTF_8);
            }
            document.pdf = pdf(document);
            document.previews.put("small", preview(document, 520));
            document.previews.put("big", preview(document, 980));
            document.state |= DATA_EXTRACTED;
        } catch (Exception e) {
            e.printStackTrace();
            document.state |= DATA_ANALYZING_ABORTED;
        }
        document.changed = now();
        user.documentsLog.add(new String[] {document.uuid, "updated", String.valueOf(now())});
    }

    private static BufferedImage image(Document document) throws IOException {
        return document.mimeType.startsWith("image/") ? ImageIO.read(new ByteArrayInputStream(document.data)) : null;
    }

    /** The image on white, scaled to the given size; for another file a plain page with ruled lines. */
    private static BufferedImage draw(BufferedImage source, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        if (source != null) {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, null);
        } else {
            graphics.setColor(Color.LIGHT_GRAY);
            graphics.drawRect(0, 0, width - 1, height - 1);
            for (int y = height / 8; y < height * 7 / 8; y += height / 30) {
                graphics.fillRect(width / 8, y, width * 3 / 4, height / 100 + 1);
            }
        }
        graphics.dispose();
        return image;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] preview(Document document, int height) throws IOException {
        BufferedImage source = image(document);
        int width = source == null ? height * 210 / 297 : Math.max(1, source.getWidth() * height / source.getHeight());
        return jpeg(draw(source, width, height));
    }

    /** The PDF itself; an image on an A4 page; else the title and the text on A4 pages. */
    private static byte[] pdf(Document document) throws Exception {
        if ("application/pdf".equals(document.mimeType)) {
            return document.data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDF pdf = new PDF(out);
        BufferedImage source = image(document);
        if (source != null) {
            Image image = new Image(pdf, new ByteArrayInputStream(jpeg(draw(source, source.getWidth(), source.getHeight()))), ImageType.JPG);
            Page page = new Page(pdf, A4.PORTRAIT);
            image.scaleBy(Math.min(page.getWidth() / image.getWidth(), page.getHeight() / image.getHeight()));
            image.setPosition(0f, 0f);
            image.drawOn(page);
        } else {
            Font font = new Font(pdf, CoreFont.HELVETICA);
            font.setSize(11f);
            Page page = null;
            float y = 0;
            for (String line : (document.title + "\n\n" + document.text).split("\r?\n")) {
                if (page == null || y > 800) {
                    page = new Page(pdf, A4.PORTRAIT);
                    y = 50;
                }
                page.drawString(font, line, 50f, y);
                y += 14;
            }
        }
        pdf.close();
        return out.toByteArray();
    }

    // HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ENGLISH);
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                now = now();
                requests.add(method + " " + path);
                if (failures.containsKey(method + " " + path)) {
                    json(exchange, failures.get(method + " " + path), map("error", "Failure."));
                } else if (host.equals("api.intercom.io")) {
                    intercom(exchange, method, path, body);
                } else if (host.endsWith("dropbox.com")) {
                    dropbox(exchange, host, path, query);
                } else {
                    api(exchange, method, path, query, body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
            if (verbose) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI() + " " + exchange.getResponseCode());
            }
        }
    }

    private void intercom(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        // No app credentials are checked and the body is never parsed: any body is logged and
        // answered with an empty object, whereas Intercom's API requires the app's key and answers
        // a user update with the user.
        if ((method.equals("PUT") && path.equals("/v1/users")) || (method.equals("POST") && path.equals("/events"))) {
            intercomCalls.add(method + " " + path + " " + new String(body, StandardCharsets.UTF_8));
            json(exchange, intercomStatus, intercomStatus == 200 ? map() : map("error", "unavailable"));
        } else {
            json(exchange, 404, map("error", "not found"));
        }
    }

    private void api(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body) throws Exception {
        String route = method + " " + path;
        Map<String, String> form = form(path.startsWith("/api/user/") ? new String(body, StandardCharsets.UTF_8) : null);
        if (route.equals("GET /apiinfo")) {
            json(exchange, 200, map("android", map("api_endpoint", HOSTS[0] + (port == 443 ? "" : ":" + port), "api_version", "1"),
                    "_maintenance", map("active", maintenance != null, "message", maintenance == null ? "" : maintenance)));
            return;
        }
        if (route.equals("POST /api/user/login")) {
            User user = user(String.valueOf(form.get("username")));
            if (user == null || !user.password.equals(form.get("password"))) {
                json(exchange, 401, map("error", "Wrong username or password."));
                return;
            }
            String sessid = random(), token = random(), access = user.access;
            sessions.put(sessid, user);
            tokens.put(sessid, token);
            user.access = String.valueOf(now);
            json(exchange, 200, map("sessid", sessid, "session_name", sessionName, "token", token, "cookie", sessionName + "=" + sessid,
                    "user", map("uid", user.uid, "name", user.name, "mail", user.mail, "access", access,
                            "created", String.valueOf(user.created), "status", "1", "intercomHash", intercomHash(user.mail))));
            return;
        }
        if (route.equals("POST /api/user/register")) {
            if (user(String.valueOf(form.get("mail"))) != null) {
                json(exchange, 406, map("error", "The e-mail address is already taken."));
            } else {
                json(exchange, 200, map("uid", addUser(form.get("mail"), form.get("pass"), form.get("first_name"), form.get("last_name")).uid));
            }
            return;
        }
        if (route.equals("POST /api/user/password_reset_email")) {
            if (user(String.valueOf(form.get("name"))) == null) {
                json(exchange, 404, map("error", "User not found."));
            } else {
                System.out.println("Password reset e-mail for " + form.get("name"));
                json(exchange, 200, map());
            }
            return;
        }
        String sessid = null;
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String pair : header.split(";")) {
                if (sessions.containsKey(pair.substring(pair.indexOf('=') + 1).trim())) {
                    sessid = pair.substring(pair.indexOf('=') + 1).trim();
                }
            }
        }
        if (route.equals("POST /api/user/logout")) {
            sessions.remove(sessid);
            tokens.remove(sessid);
            json(exchange, 200, map());
            return;
        }
        User user = sessions.get(sessid);
        if (user == null) {
            json(exchange, 403, map("error", "Access denied."));
            return;
        }
        String[] parts = path.split("/");
        Document document = parts.length > 3 && path.startsWith("/node/") ? user.documents.get(parts[3])
                : parts.length > 2 ? user.documents.get(parts[2]) : null;
        if (route.equals("GET /restws/session/token")) {
            send(exchange, 200, "text/plain; charset=utf-8", tokens.get(sessid).getBytes(StandardCharsets.UTF_8));
        } else if (route.equals("GET /contacts/get_labels")) {
            json(exchange, 200, user.contacts);
        } else if (route.equals("GET /node/search/")) {
            List<Object> docs = new ArrayList<>();
            for (Document each : user.documents.values()) {
                docs.add(0, json(user, each));
            }
            json(exchange, 200, map("N", docs.size(), "docs", docs));
        } else if (route.equals("GET /arjive_category")) {
            json(exchange, 200, map("list", user.categories.values()));
        } else if (method.equals("GET") && path.startsWith("/arjive_category/") && user.categories.containsKey(parts[2])) {
            json(exchange, 200, user.categories.get(parts[2]));
        } else if (route.equals("GET /node/journal/document") || route.equals("GET /node/journal/arjive_category")) {
            // Sent chunked so that the window ends at the second of the Date header the server wrote.
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            now = ZonedDateTime.parse(exchange.getResponseHeaders().getFirst("Date"), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
            exchange.getResponseBody().write(toJson(journal(path.endsWith("document") ? user.documentsLog : user.categoriesLog, query)).getBytes(StandardCharsets.UTF_8));
        } else if (route.equals("POST /node/upload")) {
            upload(exchange, user, body);
        } else if (route.equals("GET /node/api/1/suggest/user_tags")) {
            String q = String.valueOf(query.get("q")).toLowerCase(Locale.ENGLISH);
            List<String> tags = new ArrayList<>();
            for (Document each : user.documents.values()) {
                for (String tag : each.tags) {
                    if (tag.toLowerCase(Locale.ENGLISH).contains(q) && !tags.contains(tag)) {
                        tags.add(tag);
                    }
                }
            }
            // Those starting with q first.
            tags.sort(Comparator.comparing(tag -> !tag.toLowerCase(Locale.ENGLISH).startsWith(q)));
            List<Object> suggestions = new ArrayList<>();
            for (String tag : tags) {
                suggestions.add(map("text", tag));
            }
            json(exchange, 200, suggestions);
        } else if (document == null) {
            json(exchange, 404, map("error", "Not found."));
        } else if (route.equals("GET /document/" + document.uuid)) {
            json(exchange, 200, json(user, document));
        } else if (route.equals("PUT /document/" + document.uuid)) {
            update(user, document, (Map<?, ?>) new JsonReader(new String(body, StandardCharsets.UTF_8)).value());
            json(exchange, 200, json(user, document));
        } else if (route.equals("DELETE /document/" + document.uuid)) {
            user.documents.remove(document.uuid);
            user.documentsLog.add(new String[] {document.uuid, "deleted", String.valueOf(now)});
            json(exchange, 200, map());
        } else if (method.equals("GET") && path.matches("/node/display/[^/]+/preview-\\w+\\.jpg")
                && document.previews.containsKey(parts[4].substring(8, parts[4].length() - 4))) {
            send(exchange, 200, "image/jpeg", document.previews.get(parts[4].substring(8, parts[4].length() - 4)));
        } else if (route.equals("GET /node/download/" + document.uuid + "/main")) {
            send(exchange, 200, document.mimeType, document.data);
        } else if (route.equals("GET /node/download/" + document.uuid + "/pdf.pdf")) {
            if (document.pdf == null) {
                document.pdf = pdf(document);
            }
            send(exchange, 200, "application/pdf", document.pdf);
        } else {
            json(exchange, 404, map("error", "Not found."));
        }
    }

    /** Changes with since <= time < now (the Date header's second); one entry a uuid: deleted, then inserted, then updated. */
    private Map<String, Object> journal(List<String[]> log, Map<String, String> query) {
        long since = query.containsKey("since") ? Long.parseLong(query.get("since")) : 0;
        if (since > 100000000000L) {
            since /= 1000;
        }
        List<String> order = Arrays.asList("updated", "inserted", "deleted");
        Map<String, String> changes = new LinkedHashMap<>();
        for (String[] change : log) {
            long time = Long.parseLong(change[2]);
            if (time >= since && time < now && (!changes.containsKey(change[0]) || order.indexOf(change[1]) > order.indexOf(changes.get(change[0])))) {
                changes.put(change[0], change[1]);
            }
        }
        Map<String, Object> result = map();
        for (String operation : order) {
            List<Object> entries = new ArrayList<>();
            for (Map.Entry<String, String> change : changes.entrySet()) {
                if (change.getValue().equals(operation)) {
                    entries.add(map("entity_uuid", change.getKey()));
                }
            }
            result.put(operation, entries);
        }
        return result;
    }

    private void upload(HttpExchange exchange, User user, byte[] body) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary), headersEnd = text.indexOf("\r\n\r\n", start), end = text.indexOf("\r\n" + boundary, headersEnd);
        if (start < 0 || headersEnd < 0 || end < 0) {
            json(exchange, 400, map("error", "No file."));
            return;
        }
        if (end - headersEnd - 4 >= 5000000) {
            json(exchange, 413, map("error", "File too big."));
            return;
        }
        String headers = text.substring(start, headersEnd);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers), type = Pattern.compile("(?i)content-type:\\s*([^\\s;]+)").matcher(headers);
        String title = name.find() ? new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).replaceAll(".*[/\\\\]", "") : "upload";
        Document document = createDocument(user, title, type.find() ? type.group(1) : "application/octet-stream",
                Arrays.copyOfRange(body, headersEnd + 4, end));
        worker.schedule(() -> {
            synchronized (this) {
                analyse(user, document);
            }
        }, analysisDelayMillis, TimeUnit.MILLISECONDS);
        json(exchange, 200, map("uuid", document.uuid));
    }

    private void update(User user, Document document, Map<?, ?> changes) {
        if (changes.get("title") instanceof String) {
            document.title = (String) changes.get("title");
        }
        if (changes.get("flags") instanceof List) {
            document.flags = strings(changes.get("flags"));
        }
        if (changes.get("user_tags") instanceof List) {
            document.tags = strings(changes.get("user_tags"));
        }
        if (changes.get("data_user_data") instanceof Map) {
            Map<?, ?> userData = (Map<?, ?>) changes.get("data_user_data");
            String category = value(userData.get("base_categories")), type = value(userData.get("type"));
            if (category != null) {
                document.category = category.isEmpty() ? "CAT_6" : category;
            }
            if (type != null) {
                document.type = type.isEmpty() ? "TYPE_SONSTIGE" : type;
            }
            String date = userData.get("dates") instanceof Map ? value(((Map<?, ?>) userData.get("dates")).get("creation_date")) : null;
            if (date != null) {
                document.creationDate = date.isEmpty() ? null : parseDate(date.trim().replace(' ', 'T'), document.creationDate);
            }
        }
        if ((document.state & (DATA_EXTRACTED | DATA_ANALYZING_ABORTED)) == 0) {
            document.state |= DATA_ANALYZING_ABORTED;
        }
        document.changed = now;
        user.documentsLog.add(new String[] {document.uuid, "updated", String.valueOf(now)});
    }

    /** Unix seconds or milliseconds, ISO-8601 with or without time and zone, yyyy-MM-dd or dd.MM.yyyy. */
    private static Long parseDate(String date, Long otherwise) {
        if (date.matches("\\d{6,}")) {
            long number = Long.parseLong(date);
            return number > 100000000000L ? number / 1000 : number;
        }
        if (date.matches("\\d\\d\\.\\d\\d\\.\\d{4}.*")) {
            date = date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) + date.substring(10);
        }
        try {
            return OffsetDateTime.parse(date).toEpochSecond();
        } catch (RuntimeException notWithZone) {
            try {
                return LocalDateTime.parse(date).toEpochSecond(ZoneOffset.UTC);
            } catch (RuntimeException notWithTime) {
                try {
                    return LocalDate.parse(date).toEpochDay() * 86400;
                } catch (RuntimeException notADate) {
                    return otherwise;
                }
            }
        }
    }

    private static String value(Object object) {
        Object value = object instanceof Map ? ((Map<?, ?>) object).get("value") : object;
        return value instanceof String ? (String) value : null;
    }

    private static List<String> strings(Object list) {
        List<String> strings = new ArrayList<>();
        for (Object item : (List<?>) list) {
            if (item instanceof String) {
                strings.add((String) item);
            }
        }
        return strings;
    }

    private static Map<String, Object> json(User user, Document document) {
        Map<String, Object> userData = map("base_categories", map("value", document.category), "type", map("value", document.type));
        if (document.creationDate != null) {
            userData.put("dates", map("creation_date", Instant.ofEpochSecond(document.creationDate).toString()));
        }
        List<Object> contacts = new ArrayList<>();
        for (String contact : document.contacts) {
            contacts.add(map("contact_uuid", contact, "contact", map("label", user.contacts.get(contact))));
        }
        return map("uuid", document.uuid, "title", document.title, "created", Instant.ofEpochSecond(document.created).toString(),
                "changed", Instant.ofEpochSecond(document.changed).toString(), "user_notes", "", "text", document.text, "state", document.state,
                "flags", document.flags, "data_fileinfo", map("type", document.mimeType), "data_user_data", userData,
                "user_tags", document.tags, "contact_instances", contacts, "contacts_uuid", document.contacts);
    }

    /** Dropbox API v1: GET /1/metadata/{root}/{path} and GET /1/files/{root}/{path}, from the local folder. */
    private void dropbox(HttpExchange exchange, String host, String path, Map<String, String> query) throws IOException {
        // No Authorization header is read, so any caller gets the files, whereas Dropbox API v1
        // answers 401 without a valid OAuth token.
        String[] parts = path.split("/", 5);
        // parts[3], the root, is never compared, so sandbox and dropbox paths both map to the same
        // local folder and the entry always reports root dropbox, whereas in the API sandbox means
        // the app's own folder.
        String relative = parts.length > 4 ? parts[4].replaceAll("/+$", "") : "";
        // Names are matched the way the local file system matches them, whereas Dropbox paths are
        // case-insensitive.
        File file = dropboxFolder == null ? null : new File(dropboxFolder, relative);
        if (file == null || !file.exists() || !file.getCanonicalPath().startsWith(dropboxFolder.getCanonicalPath()) || parts.length < 4) {
            json(exchange, 404, map("error", "Path '/" + relative + "' not found"));
        } else if (host.equals("api-content.dropbox.com") && parts[2].equals("files") && file.isFile()) {
            Map<String, Object> entry = entry(file, "/" + relative);
            exchange.getResponseHeaders().set("X-Dropbox-Metadata", toJson(entry));
            send(exchange, 200, entry.containsKey("mime_type") ? (String) entry.get("mime_type") : "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (host.equals("api.dropbox.com") && parts[2].equals("metadata")) {
            Map<String, Object> entry = entry(file, "/" + relative);
            // Folders get no hash, so a later call never receives the API's 304 for an unchanged
            // folder. The API's 10,000-entry file_limit is not applied either.
            if (file.isDirectory() && !"false".equals(query.get("list"))) {
                List<Object> contents = new ArrayList<>();
                File[] files = file.listFiles();
                Arrays.sort(files);
                for (File each : files) {
                    contents.add(entry(each, (relative.isEmpty() ? "" : "/" + relative) + "/" + each.getName()));
                }
                entry.put("contents", contents);
            }
            json(exchange, 200, entry);
        } else {
            json(exchange, 404, map("error", "Not found"));
        }
    }

    private static Map<String, Object> entry(File file, String path) {
        long bytes = file.isDirectory() ? 0 : file.length();
        // Here size is always a plain count of bytes, thumb_exists is always false and icon is
        // only folder or page_white. The API gives a rounded readable size for larger files and
        // sets the thumbnail flag and icon by file type.
        Map<String, Object> entry = map("path", path, "is_dir", file.isDirectory(), "bytes", bytes, "size", bytes + " bytes", "root", "dropbox",
                "modified", date(file.lastModified() / 1000, "EEE, dd MMM yyyy HH:mm:ss Z"), "rev", Long.toHexString(file.lastModified()),
                "thumb_exists", false, "icon", file.isDirectory() ? "folder" : "page_white");
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (!file.isDirectory() && mimeType != null) {
            entry.put("mime_type", mimeType);
        }
        return entry;
    }

    // Helpers

    private void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The JDK's server adds the Date header to every response. */
    private void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static String date(long seconds, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(seconds * 1000));
    }

    /** Intercom's identity verification: HMAC-SHA256 of the e-mail with the app's secret, in hex. */
    private String intercomHash(String mail) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        // intercomSecret is drawn anew for each ReplacementServer, so the hash changes between
        // runs and would not verify against a real Intercom app's secret.
        mac.init(new javax.crypto.spec.SecretKeySpec(intercomSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(mail.getBytes(StandardCharsets.UTF_8)));
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            form.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return form;
    }

    /** JSON text; a null becomes "" (the app reads no nulls). */
    private static String toJson(Object value) {
        StringBuilder json = new StringBuilder();
        if (value instanceof Map) {
            json.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.append(json.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':').append(toJson(entry.getValue()));
            }
            return json.append('}').toString();
        }
        if (value instanceof Collection) {
            json.append('[');
            for (Object item : (Collection<?>) value) {
                json.append(json.length() > 1 ? "," : "").append(toJson(item));
            }
            return json.append(']').toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        json.append('"');
        for (char c : String.valueOf(value == null ? "" : value).toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return json.append('"').toString();
    }

    /** Reads JSON into maps, lists, strings, doubles, booleans and nulls. */
    private static class JsonReader {
        private final String text;
        private int index;

        JsonReader(String text) {
            this.text = text;
        }

        private char next() {
            while (Character.isWhitespace(text.charAt(index))) {
                index++;
            }
            return text.charAt(index);
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                index++;
                while (next() != '}') {
                    String key = (String) value();
                    next();
                    index++;
                    map.put(key, value());
                    if (next() == ',') {
                        index++;
                    }
                }
                index++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                index++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') {
                        index++;
                    }
                }
                index++;
                return list;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (index++; (c = text.charAt(index++)) != '"'; string.append(c)) {
                    if (c == '\\') {
                        c = text.charAt(index++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(index, index + 4), 16);
                            index += 4;
                        } else if ("btnfr".indexOf(c) >= 0) {
                            c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
                        }
                    }
                }
                return string.toString();
            }
            int start = index;
            while (index < text.length() && ",]} \t\r\n".indexOf(text.charAt(index)) < 0) {
                index++;
            }
            String word = text.substring(start, index);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word) : (Object) Double.valueOf(word);
        }
    }
}
