// Stand-in for the publisher's content, account and purchase server, which cannot be reached from
// here. One HTTP server on 127.0.0.1:PORT answers every request the app sends, in the formats its
// parsers read: base-URL discovery, session check, registered and ghost login, registration,
// logout, password recovery, access check, current issue, issue information, publication and issue
// lists, the current note, purchase verification and restore, short share links, download
// feedback, the md5 lists, cover and background images, the cover video, the tar packages of an
// issue and of the common package, and the home and privacy pages. Content comes from a data
// folder (stubs/server/data, see stubs/server/README.md); users, sessions, purchases, short links,
// password resets and the feedback log are kept in memory and written as JSON to a state folder.
package de.tordevo.standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public final class PublisherServer {

    public static final String HOST = "127.0.0.1";
    /** The only place that sets the port; config_url in the app's strings.xml must match it. */
    public static final int PORT = 8093;

    static final String ORIGIN = "http://" + HOST + ":" + PORT;
    /** The answer of /config: the app puts it in place of #BASEURL#. */
    static final String BASE_URL = ORIGIN + "/api";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File dataDir;
    private final File stateDir;
    private final Config config;
    private final List<Issue> issues = new ArrayList<>();
    private HttpServer server;

    private List<User> users;
    private List<Session> sessions;
    private List<ShortLink> shortLinks;
    private List<Feedback> feedback;
    private List<PasswordReset> passwordResets;

    private PublisherServer(File dataDir, File stateDir) throws IOException {
        this.dataDir = dataDir;
        this.stateDir = stateDir;
        this.config = readJson(new File(dataDir, "config.json"), Config.class);
        loadIssues();
        users = readState("users.json", new TypeToken<ArrayList<User>>() {}.getType());
        sessions = readState("sessions.json", new TypeToken<ArrayList<Session>>() {}.getType());
        shortLinks = readState("shortlinks.json", new TypeToken<ArrayList<ShortLink>>() {}.getType());
        feedback = readState("feedback.json", new TypeToken<ArrayList<Feedback>>() {}.getType());
        passwordResets = readState("password-resets.json", new TypeToken<ArrayList<PasswordReset>>() {}.getType());
    }

    /**
     * Reads the data folder and the state folder (created if missing) and starts listening on
     * HOST:PORT. Requests are handled one after the other on the server's own thread.
     */
    public static PublisherServer start(File dataDir, File stateDir) throws IOException {
        stateDir.mkdirs();
        PublisherServer publisherServer = new PublisherServer(dataDir, stateDir);
        publisherServer.server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        publisherServer.server.createContext("/", publisherServer::handle);
        publisherServer.server.start();
        return publisherServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: data folder (default stubs/server/data), state folder (default target/server-state). */
    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        File stateDir = new File(args.length > 1 ? args[1] : "target/server-state");
        start(dataDir, stateDir);
        System.out.println("PublisherServer: " + BASE_URL + " (data " + dataDir + ", state " + stateDir + ")");
    }

    // ============================================================================================
    // Routing
    // ============================================================================================

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = route(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            // No body: the app clears stored credentials on a login error that has one.
            status = 500;
            send(exchange, 500, "text/plain; charset=UTF-8", new byte[0]);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        exchange.close();
    }

    private int route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

        if (path.equals("/config")) {
            return send(exchange, 200, "text/plain; charset=UTF-8", BASE_URL.getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/s/")) {
            return redirectShortLink(exchange, path.substring("/s/".length()));
        }
        if (path.startsWith("/web/")) {
            return webPage(exchange, path.substring("/web/".length()));
        }
        if (!path.startsWith("/api/")) {
            return sendXml(exchange, 404, envelope(3, "not found", null, null));
        }
        String rest = path.substring("/api/".length());
        String[] s = rest.split("/");
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");

        if (get && s[0].equals("webshop") && s.length == 1) {
            return webPage(exchange, "webshop");
        }
        if (get && s[0].equals("session") && s.length == 1) {
            return checkSession(exchange, query.get("token"));
        }
        if (post && s[0].equals("login") && s.length == 1) {
            return login(exchange, readBody(exchange), false);
        }
        if (post && s[0].equals("ghostlogin") && s.length == 1) {
            return login(exchange, readBody(exchange), true);
        }
        if (post && s[0].equals("register") && s.length == 1) {
            return register(exchange, readBody(exchange));
        }
        if (get && s[0].equals("logout") && s.length == 1) {
            return logout(exchange, query.get("token"));
        }
        if (method.equals("PUT") && s[0].equals("password") && s.length == 2) {
            return recoverPassword(exchange, s[1], query.get("client"));
        }
        if (get && s[0].equals("access") && s.length == 4) {
            return access(exchange, findIssue(s[1], s[2], s[3]), query.get("token"));
        }
        if (get && s[0].equals("current") && s.length == 2) {
            return currentIssue(exchange, s[1]);
        }
        if (get && s[0].equals("issue") && s.length == 5) {
            return issueInformation(exchange, findIssue(s[1], s[2], s[3]));
        }
        if (get && s[0].equals("publications") && s.length == 4) {
            return publicationList(exchange, s[1]);
        }
        if (get && s[0].equals("issues") && s.length == 4) {
            return issueList(exchange, s[1], query.get("volume"));
        }
        if (get && s[0].equals("myissues") && s.length == 2) {
            return myIssueList(exchange, s[1], query.get("token"));
        }
        if (get && s[0].equals("note") && s.length == 2) {
            return currentNote(exchange);
        }
        if (post && s[0].equals("purchase") && s.length == 1) {
            return verifyPurchase(exchange, readBody(exchange));
        }
        if (post && s[0].equals("restore") && s.length == 1) {
            return restorePurchases(exchange, readBody(exchange));
        }
        if (get && s[0].equals("share") && s.length == 5) {
            return shareShortUrl(exchange, findIssue(s[1], s[2], s[3]), s[4], query.get("option"));
        }
        if (get && s[0].equals("track") && s.length == 1) {
            return trackDownload(exchange, query);
        }
        if (get && s[0].equals("md5") && s.length == 3 && s[1].equals("common")) {
            return commonMd5(exchange, s[2]);
        }
        if (get && s[0].equals("md5") && s.length == 4) {
            return issueMd5(exchange, findIssue(s[1], s[2], s[3]), query.get("option"), query.get("token"));
        }
        if (get && (s[0].equals("cover") || s[0].equals("background")) && s.length == 4) {
            return image(exchange, findIssue(s[1], s[2], s[3]), s[0] + ".png", query.get("width"));
        }
        if (get && s[0].equals("video") && s.length == 4) {
            return video(exchange, findIssue(s[1], s[2], s[3]));
        }
        if (get && s[0].equals("download") && s.length == 3 && s[1].equals("common")) {
            return downloadCommon(exchange, s[2]);
        }
        if (get && s[0].equals("download") && s.length == 5) {
            return downloadIssuePart(exchange, findIssue(s[1], s[2], s[3]), s[4], query.get("option"), query.get("token"));
        }
        return sendXml(exchange, 404, envelope(3, "not found", null, null));
    }

    // ============================================================================================
    // Account: session, login, registration, logout, password recovery
    // ============================================================================================

    private int checkSession(HttpExchange exchange, String token) throws IOException {
        Session session = findSession(token);
        if (session == null) {
            return sendXml(exchange, 401, envelope(1, "nologin", null, null));
        }
        return sendXml(exchange, 200, envelope(0, "ok", session.token, session.fid));
    }

    /**
     * A registered login checks e-mail and password; a ghost login checks that the password is
     * the first 20 hex digits of md5(ghost id + secret) and creates the ghost account on first
     * use. A registered login that names valid ghost credentials takes over the ghost's purchases.
     */
    private int login(HttpExchange exchange, byte[] body, boolean ghost) throws IOException {
        Document doc = parseXml(body);
        String userName = text(doc, "user");
        String password = text(doc, "password");
        User user;
        if (ghost) {
            if (!isGhostLogin(userName, password)) {
                return sendXml(exchange, 401, envelope(1, "Gastzugang ungültig", null, null));
            }
            user = findUser("ghost", userName);
            if (user == null) {
                user = newUser("ghost", userName);
                writeState("users.json", users);
            }
        } else {
            user = findUser("registered", userName);
            if (user == null || password == null || !hashPassword(user.salt, password).equals(user.passwordHash)) {
                return sendXml(exchange, 401, envelope(1, "E-Mail-Adresse oder Passwort falsch", null, null));
            }
            adoptGhost(user, text(doc, "olduser"), text(doc, "oldpassword"));
        }
        Session session = newSession(user);
        return sendXml(exchange, 200, envelope(0, "ok", session.token, session.fid));
    }

    private int register(HttpExchange exchange, byte[] body) throws IOException {
        Document doc = parseXml(body);
        String email = text(doc, "email");
        String password = text(doc, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return sendXml(exchange, 400, envelope(4, "E-Mail-Adresse und Passwort werden benötigt.", null, null));
        }
        if (findUser("registered", email) != null) {
            return sendXml(exchange, 409, envelope(2, "Diese E-Mail-Adresse ist bereits registriert.", null, null));
        }
        User user = newUser("registered", email);
        user.salt = randomHex(16);
        user.passwordHash = hashPassword(user.salt, password);
        user.salutation = text(doc, "salutation");
        user.firstname = text(doc, "firstname");
        user.lastname = text(doc, "lastname");
        user.optInValue = text(doc, "value");
        user.optInText = text(doc, "text");
        user.optInOrigin = text(doc, "origin");
        user.optInOriginDetail = text(doc, "origindetail");
        writeState("users.json", users);
        adoptGhost(user, text(doc, "olduser"), text(doc, "oldpassword"));
        Session session = newSession(user);
        return sendXml(exchange, 200, envelope(0, "ok", session.token, session.fid));
    }

    private int logout(HttpExchange exchange, String token) throws IOException {
        Session session = findSession(token);
        if (session != null) {
            sessions.remove(session);
            writeState("sessions.json", sessions);
        }
        return sendXml(exchange, 200, envelope(0, "ok", null, null));
    }

    /** The e-mail arrives as a path segment, percent-encoded by the app; getPath() decodes it. */
    private int recoverPassword(HttpExchange exchange, String email, String client) throws IOException {
        if (findUser("registered", email) == null) {
            return sendXml(exchange, 404, envelope(3, "unknown user", null, null));
        }
        PasswordReset reset = new PasswordReset();
        reset.email = email;
        reset.client = client;
        reset.time = System.currentTimeMillis();
        passwordResets.add(reset);
        writeState("password-resets.json", passwordResets);
        return sendXml(exchange, 200, envelope(0, "ok", null, null));
    }

    private boolean isGhostLogin(String ghostId, String password) {
        return ghostId != null && password != null && ghostId.startsWith(config.ghostPrefix)
                && md5Hex((ghostId + config.ghostSecret).getBytes(StandardCharsets.UTF_8)).substring(0, 20).equals(password);
    }

    /** The app sends the text "null" when it has no ghost credentials. */
    private void adoptGhost(User user, String ghostId, String ghostPassword) {
        if (!isGhostLogin(ghostId, ghostPassword)) {
            return;
        }
        User ghost = findUser("ghost", ghostId);
        if (ghost == null || ghost == user) {
            return;
        }
        user.purchases.addAll(ghost.purchases);
        user.subscriptions.addAll(ghost.subscriptions);
        ghost.purchases.clear();
        ghost.subscriptions.clear();
        writeState("users.json", users);
    }

    // ============================================================================================
    // Issues: access, current issue, issue information, lists, note
    // ============================================================================================

    /** 401 "nologin" for an unknown token, 403 "forbidden" for a user without access. */
    private int access(HttpExchange exchange, Issue issue, String token) throws IOException {
        if (issue == null) {
            return sendXml(exchange, 404, envelope(3, "unknown issue", null, null));
        }
        User user = userForToken(token);
        if (user == null) {
            return sendXml(exchange, 401, envelope(1, "nologin", null, null));
        }
        String access = accessOf(user, issue);
        if (access == null) {
            return sendXml(exchange, 403, envelope(2, "forbidden", null, null));
        }
        return sendXml(exchange, 200, envelope(0, "ok", access, null));
    }

    /** The newest issue (by date) of the publications the code stands for. */
    private int currentIssue(HttpExchange exchange, String codes) throws IOException {
        List<Issue> list = issuesOf(resolveCodes(codes), null);
        if (list.isEmpty()) {
            return sendXml(exchange, 404, envelope(3, "unknown periodical", null, null));
        }
        return sendXml(exchange, 200, envelope(0, "ok", issueXml(list.get(0), "publication"), null));
    }

    private int issueInformation(HttpExchange exchange, Issue issue) throws IOException {
        if (issue == null) {
            return sendXml(exchange, 404, envelope(3, "unknown issue", null, null));
        }
        return sendXml(exchange, 200, envelope(0, "ok", issueXml(issue, "publication"), null));
    }

    /** Raw list (no envelope): each publication with its newest volume and all its volumes. */
    private int publicationList(HttpExchange exchange, String codes) throws IOException {
        StringBuilder xml = new StringBuilder(listStart());
        for (String code : resolveCodes(codes)) {
            List<String> volumes = new ArrayList<>();
            for (Issue issue : issuesOf(Collections.singletonList(code), null)) {
                if (!volumes.contains(issue.volume)) {
                    volumes.add(issue.volume);
                }
            }
            volumes.sort(Comparator.comparing(Integer::valueOf, Comparator.reverseOrder()));
            xml.append("<publications>");
            xml.append(element("name", publication(code).name));
            xml.append(element("volume", volumes.isEmpty() ? "" : volumes.get(0)));
            xml.append(element("periodicalcode", code));
            xml.append("<jahrgaenge>");
            for (String volume : volumes) {
                xml.append(element("j", volume));
            }
            xml.append("</jahrgaenge></publications>\n");
        }
        xml.append(listEnd());
        return sendXml(exchange, 200, xml.toString());
    }

    /** Raw list of all issues of the given publications ("-" separated), optionally of one volume. */
    private int issueList(HttpExchange exchange, String codes, String volume) throws IOException {
        return sendXml(exchange, 200, issueListXml(issuesOf(resolveCodes(codes), volume)));
    }

    /** Raw list of the issues the token's user bought or holds a subscription for. */
    private int myIssueList(HttpExchange exchange, String codes, String token) throws IOException {
        User user = userForToken(token);
        if (user == null) {
            return sendXml(exchange, 401, envelope(1, "nologin", null, null));
        }
        List<Issue> owned = new ArrayList<>();
        for (Issue issue : issuesOf(resolveCodes(codes), null)) {
            if (isEntitled(user, issue)) {
                owned.add(issue);
            }
        }
        return sendXml(exchange, 200, issueListXml(owned));
    }

    /** The note of config.json, or kein_hinweis carrying the server's tracking permission. */
    private int currentNote(HttpExchange exchange) throws IOException {
        String note;
        if (config.note == null) {
            note = "<kein_hinweis f=\"" + config.allowTracking + "\"/>";
        } else {
            note = "<hinweis>" + element("id", config.note.id) + element("titel", config.note.titel)
                    + element("text", config.note.text)
                    + (config.note.href == null ? "" : "<link href=\"" + escape(config.note.href) + "\">" + escape(config.note.link) + "</link>")
                    + "</hinweis>";
        }
        return sendXml(exchange, 200, envelope(0, "ok", note, null));
    }

    // ============================================================================================
    // Purchases
    // ============================================================================================

    /**
     * Google: the sku must be the issue's google sku. Amazon: the store user and the receipt must
     * be given. A receipt recorded for another user is "cheating"; an issue the user already
     * bought is "identical", which the app takes as success. Results other than a bad token come
     * with status 200 and the result in errorCode and message.
     */
    private int verifyPurchase(HttpExchange exchange, byte[] body) throws IOException {
        Document doc = parseXml(body);
        User user = userForToken(text(doc, "token"));
        if (user == null) {
            return sendXml(exchange, 401, envelope(1, "nicht angemeldet", null, null));
        }
        Issue issue = findIssue(text(doc, "periodical"), text(doc, "volume"), text(doc, "issue"));
        if (issue == null) {
            return sendXml(exchange, 200, envelope(3, "verification failed: unknown issue", null, null));
        }
        String shop = text(doc, "shop") == null ? "" : text(doc, "shop").toUpperCase(Locale.ROOT);
        String sku = text(doc, "sku");
        String storeUser = text(doc, "user");
        String receipt = text(doc, "receipt");
        if (receipt == null || receipt.isEmpty()) {
            return sendXml(exchange, 200, envelope(5, "invalid receipt", null, null));
        }
        if (shop.equals("GOOGLE")) {
            if (sku == null || !sku.equals(issue.info.shops.get("google"))) {
                return sendXml(exchange, 200, envelope(6, "verification failed: sku does not belong to the issue", null, null));
            }
        } else if (shop.equals("AMAZON")) {
            if (storeUser == null || storeUser.isEmpty()) {
                return sendXml(exchange, 200, envelope(5, "invalid receipt", null, null));
            }
            sku = issue.info.shops.get("amazon");
        } else {
            return sendXml(exchange, 200, envelope(6, "verification failed: unknown shop", null, null));
        }
        if (receiptOwner(receipt) != null && receiptOwner(receipt) != user) {
            return sendXml(exchange, 200, envelope(7, "cheating", null, null));
        }
        if (hasPurchase(user, issue)) {
            return sendXml(exchange, 200, envelope(8, "identical", null, null));
        }
        Purchase purchase = new Purchase();
        purchase.issue = issue.key;
        purchase.shop = shop;
        purchase.sku = sku;
        purchase.receipt = receipt;
        purchase.storeUser = storeUser;
        purchase.price = text(doc, "price");
        purchase.sandbox = "true".equals(text(doc, "sandbox"));
        purchase.time = System.currentTimeMillis();
        user.purchases.add(purchase);
        writeState("users.json", users);
        return sendXml(exchange, 200, envelope(0, "ok", null, null));
    }

    /**
     * Every listed product must be an issue's google sku or a publication's subscription sku, and
     * no receipt may belong to another user; then all of them are recorded for the token's user.
     * The app reads the answer only on status 200, and matches the messages exactly.
     */
    private int restorePurchases(HttpExchange exchange, byte[] body) throws IOException {
        Document doc = parseXml(body);
        User user = userForToken(text(doc, "token"));
        if (user == null) {
            return sendXml(exchange, 401, envelope(1, "nicht angemeldet", null, null));
        }
        String shop = text(doc, "shop");
        if (!"GOOGLE".equals(shop)) {
            return sendXml(exchange, 200, envelope(9, "Shop '" + shop + "' is not supported.", null, null));
        }
        NodeList entries = doc.getElementsByTagName("purchase");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String productId = text(entry, "productId");
            String receipt = text(entry, "receipt");
            if (receipt == null || receipt.isEmpty()) {
                return sendXml(exchange, 200, envelope(5, "verification failed", null, null));
            }
            if (receiptOwner(receipt) != null && receiptOwner(receipt) != user) {
                return sendXml(exchange, 200, envelope(7, "cheating", null, null));
            }
            if (issueForSku("google", productId) == null && publicationForSubscriptionSku("google", productId) == null) {
                return sendXml(exchange, 200, envelope(6, "verification failed", null, null));
            }
        }
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String productId = text(entry, "productId");
            Issue issue = issueForSku("google", productId);
            Publication publication = publicationForSubscriptionSku("google", productId);
            if (issue != null && !hasPurchase(user, issue)) {
                Purchase purchase = new Purchase();
                purchase.issue = issue.key;
                purchase.shop = shop;
                purchase.sku = productId;
                purchase.receipt = text(entry, "receipt");
                purchase.time = System.currentTimeMillis();
                user.purchases.add(purchase);
            } else if (issue == null && !hasSubscription(user, publication.code)) {
                Subscription subscription = new Subscription();
                subscription.periodical = publication.code;
                subscription.shop = shop;
                subscription.sku = productId;
                subscription.receipt = text(entry, "receipt");
                subscription.time = System.currentTimeMillis();
                user.subscriptions.add(subscription);
            }
        }
        writeState("users.json", users);
        return sendXml(exchange, 200, envelope(0, "ok", null, null));
    }

    // ============================================================================================
    // Share links and download feedback
    // ============================================================================================

    /** One short link per article; GET /s/<id> redirects to the app's reader deep link. */
    private int shareShortUrl(HttpExchange exchange, Issue issue, String digasId, String option) throws IOException {
        if (issue == null || !new File(issue.dir, "content/" + digasId).isDirectory()) {
            return sendXml(exchange, 404, envelope(3, "unknown article", null, null));
        }
        ShortLink link = null;
        for (ShortLink candidate : shortLinks) {
            if (candidate.issue.equals(issue.key) && candidate.digasId.equals(digasId)) {
                link = candidate;
            }
        }
        if (link == null) {
            link = new ShortLink();
            link.id = randomHex(4);
            link.issue = issue.key;
            link.digasId = digasId;
            link.option = option;
            link.created = System.currentTimeMillis();
            shortLinks.add(link);
            writeState("shortlinks.json", shortLinks);
        }
        return sendXml(exchange, 200, envelope(0, "ok", ORIGIN + "/s/" + link.id, null));
    }

    private int redirectShortLink(HttpExchange exchange, String id) throws IOException {
        for (ShortLink link : shortLinks) {
            if (link.id.equals(id)) {
                Issue issue = issueByKey(link.issue);
                exchange.getResponseHeaders().set("Location", config.deepLinkReader + "#p=" + issue.periodical
                        + "&j=" + issue.volume + "&h=" + issue.number + "&a=" + link.digasId);
                return send(exchange, 302, "text/plain; charset=UTF-8", new byte[0]);
            }
        }
        return send(exchange, 404, "text/plain; charset=UTF-8", "unknown link".getBytes(StandardCharsets.UTF_8));
    }

    /** The app sends the text "null" as token when it has none. */
    private int trackDownload(HttpExchange exchange, Map<String, String> query) throws IOException {
        Feedback entry = new Feedback();
        entry.action = query.get("action");
        entry.periodical = query.get("periodical");
        entry.volume = query.get("volume");
        entry.issue = query.get("issue");
        entry.option = query.get("option");
        entry.resume = query.get("resume");
        entry.device = query.get("device");
        entry.downloadTime = query.get("time");
        User user = userForToken(query.get("token"));
        entry.userId = user == null ? null : user.id;
        entry.received = System.currentTimeMillis();
        feedback.add(entry);
        writeState("feedback.json", feedback);
        return sendXml(exchange, 200, envelope(0, "ok", null, null));
    }

    // ============================================================================================
    // Content: md5 lists, packages, images, video, web pages
    // ============================================================================================

    private int commonMd5(HttpExchange exchange, String codes) throws IOException {
        if (resolveCodes(codes).isEmpty()) {
            return sendXml(exchange, 404, envelope(3, "unknown periodical", null, null));
        }
        File content = new File(dataDir, "common/content");
        Map<String, String> md5s = new LinkedHashMap<>();
        md5s.put("content/common", folderMd5(new File(content, "common")));
        md5s.put("content/shared", folderMd5(new File(content, "shared")));
        return sendJson(exchange, md5s);
    }

    /** The md5 of every package of the variant that a download with the same option and token gets. */
    private int issueMd5(HttpExchange exchange, Issue issue, String option, String token) throws IOException {
        if (issue == null) {
            return sendXml(exchange, 404, envelope(3, "unknown issue", null, null));
        }
        boolean full = isFullVariant(issue, option, token);
        Map<String, String> md5s = new LinkedHashMap<>();
        md5s.put("content/toc", folderMd5(tocDir(issue, full)));
        md5s.put("content/shared", folderMd5(new File(issue.dir, "content/shared")));
        for (String digasId : articleIds(issue, full)) {
            md5s.put("content/" + digasId, folderMd5(new File(issue.dir, "content/" + digasId)));
        }
        return sendJson(exchange, md5s);
    }

    private int downloadCommon(HttpExchange exchange, String codes) throws IOException {
        if (resolveCodes(codes).isEmpty()) {
            return sendXml(exchange, 404, envelope(3, "unknown periodical", null, null));
        }
        File content = new File(dataDir, "common/content");
        Map<String, File> packages = new LinkedHashMap<>();
        packages.put("content/common", new File(content, "common"));
        packages.put("content/shared", new File(content, "shared"));
        return send(exchange, 200, "application/x-tar", tar(packages));
    }

    /**
     * PART "toc" is the TOC package (toc and shared folder), any other PART one article. The full
     * variant needs the full option and a token whose user bought the issue or holds a
     * subscription; everyone else gets the teaser, whose TOC lists only the teaser articles.
     */
    private int downloadIssuePart(HttpExchange exchange, Issue issue, String part, String option, String token) throws IOException {
        if (issue == null) {
            return sendXml(exchange, 404, envelope(3, "unknown issue", null, null));
        }
        boolean full = isFullVariant(issue, option, token);
        Map<String, File> packages = new LinkedHashMap<>();
        if (part.equals("toc")) {
            packages.put("content/toc", tocDir(issue, full));
            packages.put("content/shared", new File(issue.dir, "content/shared"));
        } else {
            File articleDir = new File(issue.dir, "content/" + part);
            if (!articleDir.isDirectory() || !articleIds(issue, true).contains(part)) {
                return sendXml(exchange, 404, envelope(3, "unknown article", null, null));
            }
            if (!articleIds(issue, full).contains(part)) {
                return sendXml(exchange, 403, envelope(2, "forbidden", null, null));
            }
            packages.put("content/" + part, articleDir);
        }
        return send(exchange, 200, "application/x-tar", tar(packages));
    }

    /** The issue's cover.png or background.png, scaled to the asked width. */
    private int image(HttpExchange exchange, Issue issue, String fileName, String width) throws IOException {
        File file = issue == null ? null : new File(issue.dir, fileName);
        if (file == null || !file.isFile()) {
            return send(exchange, 404, "text/plain; charset=UTF-8", "no image".getBytes(StandardCharsets.UTF_8));
        }
        BufferedImage source = ImageIO.read(file);
        int targetWidth = width == null || width.isEmpty() ? source.getWidth() : Integer.parseInt(width);
        if (targetWidth <= 0 || targetWidth == source.getWidth()) {
            return send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        }
        int targetHeight = Math.max(1, Math.round(source.getHeight() * (float) targetWidth / source.getWidth()));
        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return send(exchange, 200, "image/png", out.toByteArray());
    }

    /** The file named by issue.json's video entry, with single byte ranges for streaming. */
    private int video(HttpExchange exchange, Issue issue) throws IOException {
        File file = issue == null || issue.info.video == null ? null : new File(issue.dir, issue.info.video.file);
        if (file == null || !file.isFile()) {
            return send(exchange, 404, "text/plain; charset=UTF-8", "no video".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            return send(exchange, 200, "video/mp4", bytes);
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int first = bounds[0].isEmpty() ? bytes.length - Integer.parseInt(bounds[1]) : Integer.parseInt(bounds[0]);
        int last = bounds[0].isEmpty() || bounds[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(bounds[1]), bytes.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
        return send(exchange, 206, "video/mp4", Arrays.copyOfRange(bytes, first, last + 1));
    }

    /** /web/home, /web/home/subscriber, /web/datenschutz and /api/webshop: data/web/<path>.html. */
    private int webPage(HttpExchange exchange, String name) throws IOException {
        File file = new File(dataDir, "web/" + name + ".html");
        if (!file.isFile()) {
            return send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
        return send(exchange, 200, "text/html; charset=UTF-8", Files.readAllBytes(file.toPath()));
    }

    // ============================================================================================
    // Access rules
    // ============================================================================================

    /** "subscription", "payment", "demo" or null (no access). */
    private String accessOf(User user, Issue issue) {
        if (hasSubscription(user, issue.periodical)) {
            return "subscription";
        }
        if (hasPurchase(user, issue)) {
            return "payment";
        }
        if (issue.info.demo) {
            return "demo";
        }
        return null;
    }

    /** Full access as the app counts it: a subscription or a purchase. */
    private boolean isEntitled(User user, Issue issue) {
        return hasSubscription(user, issue.periodical) || hasPurchase(user, issue);
    }

    /** The one rule for downloads and md5 lists alike. */
    private boolean isFullVariant(Issue issue, String option, String token) {
        User user = userForToken(token);
        return config.fullOption.equals(option) && user != null && isEntitled(user, issue);
    }

    private boolean hasSubscription(User user, String periodical) {
        for (Subscription subscription : user.subscriptions) {
            if (subscription.periodical.equals(periodical)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasPurchase(User user, Issue issue) {
        for (Purchase purchase : user.purchases) {
            if (purchase.issue.equals(issue.key)) {
                return true;
            }
        }
        return false;
    }

    private User receiptOwner(String receipt) {
        for (User user : users) {
            for (Purchase purchase : user.purchases) {
                if (receipt.equals(purchase.receipt)) {
                    return user;
                }
            }
            for (Subscription subscription : user.subscriptions) {
                if (receipt.equals(subscription.receipt)) {
                    return user;
                }
            }
        }
        return null;
    }

    // ============================================================================================
    // Users and sessions
    // ============================================================================================

    private User userForToken(String token) {
        Session session = findSession(token);
        if (session == null) {
            return null;
        }
        for (User user : users) {
            if (user.id.equals(session.userId)) {
                return user;
            }
        }
        return null;
    }

    private Session findSession(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (Session session : sessions) {
            if (session.token.equals(token)) {
                return session;
            }
        }
        return null;
    }

    /** E-mail addresses match without regard to case. */
    private User findUser(String kind, String login) {
        if (login == null) {
            return null;
        }
        for (User user : users) {
            if (user.kind.equals(kind) && user.login.equalsIgnoreCase(login)) {
                return user;
            }
        }
        return null;
    }

    private User newUser(String kind, String login) {
        User user = new User();
        user.id = randomHex(8);
        user.kind = kind;
        user.login = login;
        user.created = System.currentTimeMillis();
        users.add(user);
        return user;
    }

    /** The token goes into every later URL; fid becomes the app's session id (sid). */
    private Session newSession(User user) {
        Session session = new Session();
        session.token = randomHex(16);
        session.fid = randomHex(12);
        session.userId = user.id;
        session.created = System.currentTimeMillis();
        sessions.add(session);
        writeState("sessions.json", sessions);
        return session;
    }

    private static String hashPassword(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ============================================================================================
    // Catalogue
    // ============================================================================================

    /** Every folder data/issues/<code>_<volume>_<issue> with an issue.json. */
    private void loadIssues() throws IOException {
        File[] dirs = new File(dataDir, "issues").listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            File json = new File(dir, "issue.json");
            String[] parts = dir.getName().split("_");
            if (!json.isFile() || parts.length != 3) {
                continue;
            }
            Issue issue = new Issue();
            issue.key = dir.getName();
            issue.periodical = parts[0];
            issue.volume = parts[1];
            issue.number = parts[2];
            issue.dir = dir;
            issue.info = readJson(json, IssueInfo.class);
            issue.size = 0;
            for (String path : listFiles(new File(dir, "content"))) {
                issue.size += new File(dir, "content/" + path).length();
            }
            issues.add(issue);
        }
    }

    private Issue findIssue(String periodical, String volume, String number) {
        for (Issue issue : issues) {
            if (issue.periodical.equalsIgnoreCase(periodical) && issue.volume.equals(volume) && issue.number.equals(number)) {
                return issue;
            }
        }
        return null;
    }

    private Issue issueByKey(String key) {
        for (Issue issue : issues) {
            if (issue.key.equals(key)) {
                return issue;
            }
        }
        return null;
    }

    private Issue issueForSku(String shop, String sku) {
        for (Issue issue : issues) {
            if (sku != null && sku.equals(issue.info.shops.get(shop))) {
                return issue;
            }
        }
        return null;
    }

    private Publication publication(String code) {
        for (Publication publication : config.publications) {
            if (publication.code.equalsIgnoreCase(code)) {
                return publication;
            }
        }
        return null;
    }

    private Publication publicationForSubscriptionSku(String shop, String sku) {
        for (Publication publication : config.publications) {
            if (sku != null && sku.equals(publication.subscriptionSkus.get(shop))) {
                return publication;
            }
        }
        return null;
    }

    /** "-" separated group or publication codes, any case, to publication codes. */
    private List<String> resolveCodes(String codes) {
        List<String> result = new ArrayList<>();
        for (String code : codes.split("-")) {
            for (Map.Entry<String, List<String>> group : config.groups.entrySet()) {
                if (group.getKey().equalsIgnoreCase(code)) {
                    result.addAll(group.getValue());
                }
            }
            if (publication(code) != null) {
                result.add(publication(code).code);
            }
        }
        return result;
    }

    /** Newest first; volume null for all volumes. */
    private List<Issue> issuesOf(List<String> codes, String volume) {
        List<Issue> result = new ArrayList<>();
        for (Issue issue : issues) {
            if (codes.contains(issue.periodical) && (volume == null || issue.volume.equals(volume))) {
                result.add(issue);
            }
        }
        result.sort(Comparator.comparing(PublisherServer::sortableDate).reversed());
        return result;
    }

    /** ddMMyyyy to yyyyMMdd. */
    private static String sortableDate(Issue issue) {
        String date = issue.info.date;
        return date.substring(4, 8) + date.substring(2, 4) + date.substring(0, 2);
    }

    /** The teaser TOC (data/issues/<key>/teaser/toc) names only the teaser articles. */
    private static File tocDir(Issue issue, boolean full) {
        return new File(issue.dir, full ? "content/toc" : "teaser/toc");
    }

    /** The digas ids in the variant's toc.json. */
    private static List<String> articleIds(Issue issue, boolean full) throws IOException {
        Toc toc = readJson(new File(tocDir(issue, full), "toc.json"), Toc.class);
        List<String> ids = new ArrayList<>();
        for (TocEntry entry : toc.toc) {
            ids.add(entry.digasId);
        }
        return ids;
    }

    // ============================================================================================
    // XML
    // ============================================================================================

    /**
     * The status envelope every non-list answer carries. errorCode 0 is success; the same text
     * goes into errorMessage and errorMessageLong, since the app reads one or the other. The
     * payload is CDATA so that XML inside it reaches the app as text.
     */
    private static String envelope(int errorCode, String message, String payload, String fid) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        xml.append(element("errorCode", String.valueOf(errorCode)));
        xml.append(element("errorMessage", message));
        xml.append(element("errorMessageLong", message));
        if (payload != null) {
            xml.append("<payload><![CDATA[").append(payload.replace("]]>", "]]]]><![CDATA[>")).append("]]></payload>");
        }
        if (fid != null) {
            xml.append(element("fid", fid));
        }
        xml.append("</response>\n");
        return xml.toString();
    }

    private static String listStart() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<publicationsDeliveryServiceRequestResult>"
                + element("errorCode", "0") + "\n";
    }

    private static String listEnd() {
        return "</publicationsDeliveryServiceRequestResult>\n";
    }

    private String issueListXml(List<Issue> list) {
        StringBuilder xml = new StringBuilder(listStart());
        for (Issue issue : list) {
            xml.append(issueXml(issue, "publications")).append("\n");
        }
        xml.append(listEnd());
        return xml.toString();
    }

    /** The issue fields DeliveryXmlParser reads; the key is <code>_<volume>_<issue>. */
    private String issueXml(Issue issue, String elementName) {
        StringBuilder xml = new StringBuilder("<" + elementName + ">");
        xml.append(element("name", issue.key));
        xml.append(element("volume", issue.volume));
        xml.append(element("issue", issue.number));
        xml.append(element("periodicalcode", issue.periodical));
        xml.append(element("title", issue.info.title));
        xml.append(element("subtitle", issue.info.subtitle));
        xml.append(element("price", issue.info.price));
        xml.append(element("currency", issue.info.currency));
        xml.append(element("date", issue.info.date));
        xml.append(element("filesize", String.valueOf(issue.size)));
        xml.append("<shop>");
        if (issue.info.shops.get("google") != null) {
            xml.append("<google>").append(element("google-sku", issue.info.shops.get("google"))).append("</google>");
        }
        if (issue.info.shops.get("amazon") != null) {
            xml.append("<amazon>").append(element("sku", issue.info.shops.get("amazon"))).append("</amazon>");
        }
        xml.append("</shop>");
        if (issue.info.video != null) {
            xml.append("<titelbildvideo>");
            xml.append(element("url", BASE_URL + "/video/" + issue.periodical + "/" + issue.volume + "/" + issue.number));
            xml.append(element("loop", String.valueOf(issue.info.video.loop)));
            xml.append(element("audio", String.valueOf(issue.info.video.audio)));
            xml.append("</titelbildvideo>");
        }
        xml.append("</").append(elementName).append(">");
        return xml.toString();
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text == null ? "" : text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The POST bodies are small XML documents of any root; values may be CDATA. */
    private static Document parseXml(byte[] body) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new IOException("unreadable request body", e);
        }
    }

    /** The text of the first element of that name, or null. */
    private static String text(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    // ============================================================================================
    // Packages and md5
    // ============================================================================================

    /**
     * A plain tar holding each source folder under its entry name, plus <entry>/md5 with the
     * folder's md5 (no newline), the same value the md5 lists give.
     */
    private static byte[] tar(Map<String, File> packages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (Map.Entry<String, File> entry : packages.entrySet()) {
                String prefix = entry.getKey();
                File source = entry.getValue();
                tar.putArchiveEntry(new TarArchiveEntry(prefix + "/"));
                tar.closeArchiveEntry();
                List<String> dirs = new ArrayList<>();
                for (String path : listFiles(source)) {
                    int slash = path.lastIndexOf('/');
                    if (slash > 0 && !dirs.contains(path.substring(0, slash))) {
                        dirs.add(path.substring(0, slash));
                        tar.putArchiveEntry(new TarArchiveEntry(prefix + "/" + path.substring(0, slash) + "/"));
                        tar.closeArchiveEntry();
                    }
                    File file = new File(source, path);
                    TarArchiveEntry fileEntry = new TarArchiveEntry(prefix + "/" + path);
                    fileEntry.setSize(file.length());
                    fileEntry.setModTime(file.lastModified());
                    tar.putArchiveEntry(fileEntry);
                    Files.copy(file.toPath(), tar);
                    tar.closeArchiveEntry();
                }
                byte[] md5 = folderMd5(source).getBytes(StandardCharsets.US_ASCII);
                TarArchiveEntry md5Entry = new TarArchiveEntry(prefix + "/md5");
                md5Entry.setSize(md5.length);
                tar.putArchiveEntry(md5Entry);
                tar.write(md5);
                tar.closeArchiveEntry();
            }
            tar.finish();
        }
        return bytes.toByteArray();
    }

    /** md5 over the sorted relative paths and contents of every file in the folder. */
    private static String folderMd5(File dir) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (String path : listFiles(dir)) {
                digest.update(path.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(Files.readAllBytes(new File(dir, path).toPath()));
                digest.update((byte) 0);
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Relative paths ("/" separated) of all files below dir, sorted. */
    private static List<String> listFiles(File dir) {
        List<String> paths = new ArrayList<>();
        collectFiles(dir, "", paths);
        Collections.sort(paths);
        return paths;
    }

    private static void collectFiles(File dir, String prefix, List<String> paths) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, prefix + child.getName() + "/", paths);
            } else {
                paths.add(prefix + child.getName());
            }
        }
    }

    private static String md5Hex(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    // ============================================================================================
    // HTTP and files
    // ============================================================================================

    /** Never cached: session and access answers must not come from the app's HTTP cache. */
    private static int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        return status;
    }

    private static int sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        return send(exchange, status, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static int sendJson(HttpExchange exchange, Object value) throws IOException {
        return send(exchange, 200, "application/json; charset=UTF-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static <T> T readJson(File file, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    private <T> List<T> readState(String name, Type type) throws IOException {
        File file = new File(stateDir, name);
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    /** Written to a temporary file first and then moved over the old one. */
    private void writeState(String name, Object value) {
        File file = new File(stateDir, name);
        File temp = new File(stateDir, name + ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(value, writer);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    // ============================================================================================
    // Data and state types (Gson)
    // ============================================================================================

    /** data/config.json */
    static class Config {
        /** The #OPTION# value that asks for the full issue ("app3"); any other asks for the teaser. */
        String fullOption;
        /** Must equal the app's ghost_id_prefix and ghost_id_secret. */
        String ghostPrefix;
        String ghostSecret;
        /** Target of the short share links, e.g. publisher-app://reader. */
        String deepLinkReader;
        /** Sent as kein_hinweis f="..." when there is no note. */
        boolean allowTracking;
        Note note;
        /** Group code to publication codes. */
        Map<String, List<String>> groups;
        List<Publication> publications;
    }

    static class Note {
        String id;
        String titel;
        String text;
        /** Button text and address; the link is left out when href is null. */
        String link;
        String href;
    }

    static class Publication {
        String code;
        String name;
        /** Shop name to subscription sku. */
        Map<String, String> subscriptionSkus;
    }

    /** data/issues/<key>/issue.json */
    static class IssueInfo {
        String title;
        String subtitle;
        /** ddMMyyyy */
        String date;
        String price;
        String currency;
        /** "google" and "amazon" to the issue's sku. */
        Map<String, String> shops;
        boolean demo;
        /** null when the issue has no cover video. */
        Video video;
    }

    static class Video {
        /** Relative to the issue folder. */
        String file;
        boolean loop;
        boolean audio;
    }

    static class Issue {
        String key;
        String periodical;
        String volume;
        String number;
        File dir;
        IssueInfo info;
        /** Bytes of the full content. */
        long size;
    }

    static class Toc {
        List<TocEntry> toc;
    }

    static class TocEntry {
        String digasId;
    }

    static class User {
        String id;
        /** "registered" or "ghost". */
        String kind;
        /** The e-mail address, or the ghost id. */
        String login;
        String salt;
        String passwordHash;
        String salutation;
        String firstname;
        String lastname;
        String optInValue;
        String optInText;
        String optInOrigin;
        String optInOriginDetail;
        List<Purchase> purchases = new ArrayList<>();
        List<Subscription> subscriptions = new ArrayList<>();
        long created;
    }

    static class Purchase {
        /** The issue key. */
        String issue;
        String shop;
        String sku;
        String receipt;
        /** The Amazon user id; null for Google. */
        String storeUser;
        String price;
        boolean sandbox;
        long time;
    }

    static class Subscription {
        String periodical;
        String shop;
        String sku;
        String receipt;
        long time;
    }

    static class Session {
        String token;
        String fid;
        String userId;
        long created;
    }

    static class ShortLink {
        String id;
        String issue;
        String digasId;
        String option;
        long created;
    }

    static class Feedback {
        String action;
        String periodical;
        String volume;
        String issue;
        String option;
        String resume;
        String device;
        String downloadTime;
        String userId;
        long received;
    }

    static class PasswordReset {
        String email;
        String client;
        long time;
    }
}
