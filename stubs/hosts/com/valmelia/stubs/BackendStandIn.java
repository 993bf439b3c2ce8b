/*
 * Stand-in for the outside account backend the app talks to over HTTP(S): the account services
 * (account_services), the MIP services (mip_services), the Choreo gateway and its certificate
 * authority (choreo/api/1.0). A small HTTP server of our own on 127.0.0.1 that keeps what it is
 * told (users, terms accepted, app states, uploads) and computes its answers from the requests.
 * It never grants the PAY_FOR_SUB permission.
 */
package com.valmelia.stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.zip.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509v2CRLBuilder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public final class BackendStandIn {

    /** The MEHA (phone) app of the app list: its name and the package it maps to. */
    public static final String MEHA_APP = "parking";
    public static final String MEHA_PACKAGE = "com.valmelia.stubs.parking";

    /** A user of the account services. */
    public static final class User {
        public final String userId, mipId;
        public String authToken;
        public int termsAccepted;
        public final Map<Long, Boolean> appStates = new LinkedHashMap<>();
        public final Set<Long> appLogins = new HashSet<>();
        User(String userId, String mipId) { this.userId = userId; this.mipId = mipId; }
    }

    private static final class Pkg {
        final String version; final byte[] bytes; boolean corrupt;
        Pkg(String version, byte[] bytes) { this.version = version; this.bytes = bytes; }
    }

    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    /** Settings: the terms version in force, and the app version (and its kind) the store offers. */
    public int termsVersion = 2;
    public String latestVersion = "1.2.8";
    public String upgradeType = "OPTIONAL";
    /** App package URLs carry the starting-index query; false gives them with no query. */
    public boolean startingIndex = true;
    /** MEHA app name -> package, as the app start-up info gives it. */
    public final Map<String, String> mehas = new LinkedHashMap<>(Map.of(MEHA_APP, MEHA_PACKAGE));

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Pkg> packages = new LinkedHashMap<>();
    private final Map<String, String> components = new LinkedHashMap<>();
    private final Set<String> syncedProfiles = new HashSet<>(), syncedHus = new HashSet<>();
    private final Set<String> failing = new HashSet<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final List<BigInteger> revoked = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private long nextId = 1000;
    private User lastUser;

    private static final X500Name CA_NAME = new X500Name("CN=Stand-in CA");
    private NanoHTTPD server;
    private String base;
    private KeyPair caKeys;
    private X509Certificate caCert;

    public BackendStandIn() {
        putPackage("weather", "1.0.0");
        putPackage("media", "2.0.1");
        components.put("FIRMWARE", "5.1.0");
        components.put("VOICE_DB", "2.0");
    }

    /** Starts the server on an ephemeral port of 127.0.0.1; returns the base URL. */
    public synchronized String start() throws IOException {
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override public Response serve(IHTTPSession session) { return handle(session); }
            @Override protected boolean useGzipWhenAccepted(Response r) { return false; }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        base = "http://127.0.0.1:" + server.getListeningPort() + "/";
        return base;
    }

    public synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }

    // ---- what tests set and read back ----

    /** Requests whose path (no leading slash) starts with the prefix answer 500. */
    public synchronized void failPath(String prefix) { failing.add(prefix); }
    public synchronized void clearFailures() { failing.clear(); }
    /** Invalidates every issued auth token, so the next call needing one gets 401. */
    public synchronized void expireTokens() { for (User u : users.values()) u.authToken = newId("T"); }
    /** Adds or replaces an HMI app package in the catalogue the enhanced profile is computed from. */
    public synchronized void putPackage(String appName, String version) {
        packages.put(appName, new Pkg(version, buildPackage(appName, version)));
        syncedProfiles.clear();
    }
    public synchronized void removePackage(String appName) { packages.remove(appName); syncedProfiles.clear(); }
    /** Downloads of this package then serve bytes that do not match its CRC. */
    public synchronized void corruptPackage(String appName) { packages.get(appName).corrupt = true; }
    public synchronized void revoke(BigInteger serial) { revoked.add(serial); }
    public synchronized User user(String userId) { return users.get(userId); }
    public synchronized User lastUser() { return lastUser; }
    /** Uploaded files, gunzipped, by the id their URL named. */
    public synchronized Map<String, byte[]> uploads() { return new LinkedHashMap<>(uploads); }
    /** "METHOD path?query" of every request, in order. */
    public synchronized List<String> requests() { return new ArrayList<>(log); }

    // ---- serving ----

    private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession x) {
        Reply r;
        try {
            String path = x.getUri().replaceAll("/+", "/").replaceFirst("^/", ""), raw = x.getQueryParameterString();
            Map<String, String> q = new HashMap<>(x.getParms()), h = x.getHeaders();
            byte[] body = x.getInputStream().readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
            synchronized (this) {
                log.add(x.getMethod() + " " + path + (raw == null ? "" : "?" + raw));
                r = failing.stream().anyMatch(path::startsWith) ? error(500, 500, "failure requested")
                        : route(x.getMethod().name(), path, q, h, body);
            }
        } catch (JSONException | IllegalArgumentException | ZipException e) {
            r = error(400, 400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            r = error(500, 500, e.toString());
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.lookup(r.code), r.type,
                new ByteArrayInputStream(r.body), r.body.length);
    }

    private Reply route(String method, String path, Map<String, String> q, Map<String, String> h, byte[] body) throws Exception {
        JSONObject in = body.length > 0 && !"PUT".equals(method) ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        String acc = "account_services/api/", mip = "mip_services/", ca = "choreo/api/1.0/";
        if (path.startsWith(acc + "1.0/static_content/misc/"))
            return json(new JSONObject().put("choreoServicesUrl", base)
                    .put("linkAwayUrls", new JSONObject().put("ChoreoMimicTetheringUrl", base + "content/tethering")));
        if (path.startsWith(acc + "1.0/static_content/app_startup_info/")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> e : mehas.entrySet())
                list.put(new JSONObject().put("appName", e.getKey()).put("startUpCommand", e.getValue()).put("mipVersion", "1.0"));
            return json(new JSONObject().put("appStartUpInfoList", list));
        }
        if (path.equals(acc + "1.0/account/login") && "POST".equals(method)) return login(in);
        if (path.startsWith(acc + "1.0/terms_and_conditions/content/version/")) {
            String v = path.substring(path.lastIndexOf('/') + 1);
            return html("<h1>Terms and Conditions</h1><p>Version " + v + ". Use the apps only when it is safe to do so.</p>");
        }
        if (path.startsWith(acc + "1.0/static_content/faqurl/")) {
            String[] s = path.split("/");
            return json(new JSONObject().put("url", base + "content/faq/" + s[6] + "/" + s[8] + ".json"));
        }
        if (path.startsWith("content/faq/")) return json(faq());
        if (path.startsWith("content/icons/")) return new Reply(200, "image/png", png(path.hashCode()));
        if (path.startsWith("content/")) return html("<h1>" + path.substring(8) + "</h1>");
        if (path.startsWith(acc + "3.0/static_content/apps/")) return json(new JSONObject().put("apps", appList()));
        if (path.startsWith(acc + "1.0/static_content/oemba_upgrade_notification")) {
            if (compare(latestVersion, q.getOrDefault("oembaVersion", "0")) <= 0) return NONE;
            return json(new JSONObject().put("oembaVersion", latestVersion).put("upgradeType", upgradeType)
                    .put("localizedNotifications", new JSONObject().put(q.getOrDefault("languageCode", "en"),
                            "Version " + latestVersion + " is available."))
                    .put("storeCommandList", new JSONObject().put("Google Play", "market://details?id=com.fcagroup.connect")
                            .put("Web", base + "content/download")));
        }
        if (path.startsWith("apps/")) {   // the pages an app's login URL leads to
            String[] s = path.split("/");
            User u = users.values().stream().filter(v -> v.mipId.equals(q.get("mipId"))).findFirst().orElse(null);
            if (s.length > 2 && s[2].equals("main") && u != null) {   // the login completes: the app is on
                long id = Long.parseLong(s[1]);
                u.appLogins.add(id);
                u.appStates.put(id, true);
            }
            return html(s.length > 2 && s[2].equals("main") ? "Logged in."
                    : "<a href=\"" + base + "apps/" + s[1] + "/main/?mipId=" + q.get("mipId") + "\">Log in</a>");
        }
        if (path.equals(mip + "core/api/1.0/miscellaneous/time") || path.equals(ca + "time") || path.equals(ca + "ca/time"))
            return json(new JSONObject().put("time", System.currentTimeMillis()));
        if (path.equals(ca + "ca/csr") && "POST".equals(method)) return sign(in.getString("csr"));
        if (path.equals(ca + "ca/crl")) return json(new JSONObject().put("crl", crl()));
        if (path.equals(mip + "core/api/2.0/sync"))
            return json(new JSONObject().put("profileSync", syncedProfiles.contains(in.optString("vin") + "|" + in.optString("profileChecksum")))
                    .put("hupSync", syncedHus.contains(in.optString("vin") + "|" + in.optString("huChecksum"))));
        if (path.equals(mip + "core/api/6.0/profile/enhanced")) return profile(in);
        if (path.equals(mip + "core/api/1.0/hup/ota")) return ota(in);
        if (path.startsWith("downloads/")) return download(path, q);
        if (path.startsWith(mip + "core/api/1.0/miscellaneous/file/") && "PUT".equals(method)) {
            uploads.put(path.substring(path.lastIndexOf('/') + 1), "gzip".equalsIgnoreCase(h.get("content-encoding"))
                    ? new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes() : body);
            return NONE;
        }

        // the rest needs the login
        User u = null;
        for (User v : users.values()) if (v.mipId.equals(h.get("mip-id")) && v.authToken.equals(h.get("auth-token"))) u = v;
        if (u == null && (path.startsWith(acc + "1.0/application/") || path.startsWith(acc + "1.0/terms_and_conditions/user")
                || path.endsWith("/baidu_map/token"))) return error(401, 1001, "invalid or expired auth token");
        if (path.equals(acc + "1.0/terms_and_conditions/user") && "POST".equals(method)) {
            if (in.getInt("version") != termsVersion) return error(400, 1101, "not the terms version in force");
            u.termsAccepted = termsVersion;
            return NONE;
        }
        if (path.equals(acc + "1.0/application/app_configurations")) {
            JSONArray list = new JSONArray();
            for (Object[] a : APPS) list.put(new JSONObject().put("appId", a[0]).put("isOn", u.appStates.getOrDefault((Long) a[0], false)));
            return json(new JSONObject().put("appConfigurations", list));
        }
        if (path.equals(acc + "1.0/application/app_status") && "POST".equals(method)) {
            long id = Long.parseLong(in.getString("appId"));
            if (app(id) == null) return error(404, 1201, "unknown app " + id);
            u.appStates.put(id, in.getBoolean("isOn"));
            return NONE;
        }
        if (path.startsWith(acc + "1.0/application/login-url/appId/")) {
            long id = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
            if (app(id) == null) return error(404, 1201, "unknown app " + id);
            return json(new JSONObject().put("appLoginUrl", base + "apps/" + id + "/login?mipId=" + u.mipId));
        }
        if (path.equals(mip + "content/api/1.0/baidu_map/token"))
            return json(new JSONObject().put("userToken", "MT" + Integer.toHexString(u.mipId.hashCode())));
        return error(404, 404, "no such endpoint: " + method + " " + path);
    }

    // ---- accounts ----

    private Reply login(JSONObject in) throws JSONException {
        User u = users.get(in.optString("userId"));
        if (u == null) {
            u = new User(newId("U"), newId("M"));
            users.put(u.userId, u);
        }
        u.authToken = newId("T");
        lastUser = u;
        JSONArray roles = new JSONArray().put(new JSONObject().put("roleName", "CONSUMER").put("permissions",
                new JSONArray().put(new JSONObject().put("resourceType", "VIEW_APPS"))
                        .put(new JSONObject().put("resourceType", "USE_APPS"))));
        return json(new JSONObject().put("userId", u.userId).put("mipId", u.mipId).put("authToken", u.authToken)
                .put("latestTermsConditionsurl", u.termsAccepted < termsVersion
                        ? base + "account_services/api/1.0/terms_and_conditions/content/version/" + termsVersion : "")
                .put("latestTermsAndConditionsVersion", termsVersion).put("roles", roles));
    }

    private String newId(String prefix) { return prefix + (nextId++) + Long.toHexString(System.nanoTime() & 0xffffff); }

    // ---- app catalogue: id, name, display name, needs login, phone app package ----

    private static final Object[][] APPS = {
        {1L, "news", "News", false, null},
        {2L, "music", "Music Stream", true, null},
        {3L, MEHA_APP, "Parking", false, MEHA_PACKAGE}};

    private static Object[] app(long id) {
        for (Object[] a : APPS) if ((Long) a[0] == id) return a;
        return null;
    }

    private JSONArray appList() throws JSONException {
        JSONArray list = new JSONArray();
        for (Object[] a : APPS) {
            String pkg = (String) a[4];
            list.put(new JSONObject().put("appId", a[0]).put("appName", a[1]).put("appDisplayName", a[2])
                    .put("companyName", "Stand-in Apps").put("description", a[2] + " on the head unit")
                    .put("iconURL", base + "content/icons/" + a[0] + ".png").put("subscriptionTypeId", 0)
                    .put("downloadUrls", pkg == null ? "" : pkg)
                    .put("appStoreCommandMap", pkg == null ? new JSONObject() : new JSONObject().put("Google Play", "market://details?id=" + pkg))
                    .put("downloadApp", pkg != null).put("appLogin", a[3]));
        }
        return list;
    }

    private JSONObject faq() throws JSONException {
        JSONArray items1 = new JSONArray().put(new JSONObject().put("question", "How do I connect?").put("answer", "Pair over Bluetooth."))
                .put(new JSONObject().put("question", "Which apps can I use?").put("answer", "Those on in the apps list."));
        JSONArray items2 = new JSONArray().put(new JSONObject().put("question", "Where is help?").put("answer", "On the support site.")
                .put("action", new JSONObject().put("text", "Support").put("value", base + "content/support")));
        return new JSONObject().put("sections", new JSONArray()
                .put(new JSONObject().put("title", "Getting started").put("items", items1))
                .put(new JSONObject().put("title", "Support").put("items", items2)));
    }

    // ---- profile sync, packages, OTA ----

    private Reply profile(JSONObject in) throws Exception {
        Map<String, String> installed = new LinkedHashMap<>();
        JSONArray list = in.optJSONArray("appList");
        if (list != null) for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            if (!"HANDSET".equals(a.optString("type"))) installed.put(a.getString("appName"), a.optString("appVersion"));
        }
        JSONArray apps = new JSONArray();
        for (Map.Entry<String, Pkg> e : packages.entrySet()) {
            String have = installed.get(e.getKey()), want = e.getValue().version;
            if (have != null && compare(have, want) == 0) continue;
            CRC32 crc = new CRC32();
            crc.update(e.getValue().bytes);
            apps.put(new JSONObject().put("appName", e.getKey()).put("appVersion", want)
                    .put("action", have == null ? "ADD" : compare(have, want) < 0 ? "UPDATE" : "DOWNGRADE")
                    .put("applicationDownloadURI", base + "downloads/apps/" + e.getKey() + "_" + want + (startingIndex ? ".zip?starting-index=0" : ".zip"))
                    .put("crc", crc.getValue()));
        }
        for (Map.Entry<String, String> e : installed.entrySet())
            if (!packages.containsKey(e.getKey()))
                apps.put(new JSONObject().put("appName", e.getKey()).put("appVersion", e.getValue()).put("action", "DELETE"));
        if (apps.length() == 0) syncedProfiles.add(in.optString("vin") + "|" + in.optString("checksum"));
        return json(new JSONObject().put("apps", apps));
    }

    private Reply ota(JSONObject in) throws Exception {
        String firmware = in.optJSONObject("hupInfo") == null ? "" : in.getJSONObject("hupInfo").optString("huFirmwareVersion");
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : components.entrySet()) {
            if (e.getKey().equals("FIRMWARE") && e.getValue().equals(firmware)) continue;
            list.put(new JSONObject().put("type", e.getKey()).put("version", e.getValue())
                    .put("checksum", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(component(e.getKey(), e.getValue()))))
                    .put("hupDownloadURI", base + "downloads/ota/" + e.getKey() + "_" + e.getValue() + ".bin?starting-index=0"));
        }
        syncedHus.add(in.optString("vin") + "|" + in.optString("huChecksum"));
        return json(new JSONObject().put("headUnitComponent", list));
    }

    private Reply download(String path, Map<String, String> q) {
        String file = path.substring(path.lastIndexOf('/') + 1);
        byte[] bytes = null;
        if (path.startsWith("downloads/apps/")) {
            for (Map.Entry<String, Pkg> e : packages.entrySet())
                if (file.equals(e.getKey() + "_" + e.getValue().version + ".zip")) {
                    bytes = e.getValue().bytes.clone();
                    if (e.getValue().corrupt) bytes[bytes.length / 2] ^= 0x55;
                }
        } else {
            for (Map.Entry<String, String> e : components.entrySet())
                if (file.equals(e.getKey() + "_" + e.getValue() + ".bin")) bytes = component(e.getKey(), e.getValue());
        }
        if (bytes == null) return error(404, 404, "no such file " + file);
        int from = Integer.parseInt(q.getOrDefault("starting-index", "0"));
        if (from < 0 || from > bytes.length) return error(416, 416, "starting-index past the end");
        byte[] rest = new byte[bytes.length - from];
        System.arraycopy(bytes, from, rest, 0, rest.length);
        return new Reply(200, "application/octet-stream", rest);
    }

    /** An HMI app package: its MANIFEST and an inner zip holding the web root. */
    private static byte[] buildPackage(String name, String version) {
        String manifest = "HMI_APP_NAME: " + name + "\nHMI_APP_DISPLAY_NAME: " + name + "\nHMI_APP_VERSION: " + version
                + "\nHMI_APP_ROOT: " + name + "\nAPP_CATEGORY: INFOTAINMENT\nAPP_TYPE: CLOUD\n";
        byte[] www = zip(name + "/index.html", ("<html><body>" + name + " " + version + "</body></html>").getBytes(StandardCharsets.UTF_8));
        return zip("MANIFEST", manifest.getBytes(StandardCharsets.UTF_8), name + ".zip", www);
    }

    private static byte[] zip(Object... entries) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(bos);
            for (int i = 0; i < entries.length; i += 2) {
                ZipEntry e = new ZipEntry((String) entries[i]);
                e.setTime(1500000000000L);   // fixed, so a package's bytes and CRC stay the same
                zos.putNextEntry(e);
                zos.write((byte[]) entries[i + 1]);
                zos.closeEntry();
            }
            zos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] component(String type, String version) {
        return ("OTA " + type + " " + version + "\n").repeat(200).getBytes(StandardCharsets.UTF_8);
    }

    // ---- certificate authority ----

    /** The CA's certificate; the CA key and self-signed certificate are made on first use. */
    public synchronized X509Certificate caCertificate() throws Exception {
        if (caCert == null) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            caKeys = kpg.generateKeyPair();
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(CA_NAME, BigInteger.ONE,
                    new Date(now - 3600000L), new Date(now + 3650L * 86400000L), CA_NAME, caKeys.getPublic());
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            caCert = new JcaX509CertificateConverter().getCertificate(b.build(signer()));
        }
        return caCert;
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());   // after caCertificate()
    }

    private Reply sign(String pem) throws Exception {
        caCertificate();
        Object o = new PEMParser(new StringReader(pem)).readObject();
        if (!(o instanceof PKCS10CertificationRequest)) return error(400, 1301, "no certificate signing request");
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) o);
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())))
            return error(400, 1302, "bad CSR signature");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(CA_NAME,
                BigInteger.valueOf(nextId++), new Date(now - 3600000L), new Date(now + 365L * 86400000L), csr.getSubject(), csr.getPublicKey());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        X509Certificate leaf = new JcaX509CertificateConverter().getCertificate(b.build(signer()));
        return json(new JSONObject().put("chain", new JSONArray().put(pem("CERTIFICATE", leaf.getEncoded()))
                .put(pem("CERTIFICATE", caCert.getEncoded()))));
    }

    private String crl() throws Exception {
        caCertificate();
        Date now = new Date();
        X509v2CRLBuilder b = new X509v2CRLBuilder(CA_NAME, now);
        b.setNextUpdate(new Date(now.getTime() + 86400000L));
        for (BigInteger serial : revoked) b.addCRLEntry(serial, now, CRLReason.keyCompromise);
        return pem("X509 CRL", b.build(signer()).getEncoded());
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    // ---- helpers ----

    private static final Reply NONE = new Reply(204, null, new byte[0]);

    private static Reply html(String body) {
        return new Reply(200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(JSONObject o) {
        return new Reply(200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, int code, String message) {
        try {
            return new Reply(status, "application/json", new JSONObject().put("code", code).put("message", message)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Dotted numeric versions, part by part; a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** A version part's leading number: "3-beta" counts as 3. */
    private static int number(String part) {
        return Integer.parseInt(part.replaceFirst("\\D.*", ""));
    }

    /** A 16x16 one-colour PNG, the colour taken from the seed. */
    private static byte[] png(int seed) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0);
            for (int i = 0; i < 16; i++) { raw.write(seed >> 16); raw.write(seed >> 8); raw.write(seed); }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(idat, new Deflater())) { raw.writeTo(d); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static byte[] int4(long v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int4(data.length));
        out.write(t);
        out.write(data);
        out.write(int4(crc.getValue()));
    }
}
