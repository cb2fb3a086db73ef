/*
 * Starts the site once per JVM: an embedded Jetty serving the webapp on an HTTP port and an HTTPS
 * port, plus GreenMail. It also gives tests two helpers. sql runs statements straight over JDBC on
 * the site's database. Browser is an HttpClient with its own cookie jar that accepts any server
 * certificate. context and mail stay null until the first start call, so every test class calls
 * start in its @BeforeAll before using them.
 */
package com.garlemex.servlets;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The real web application from src/main/webapp (its web.xml, jetty-env.xml and JSPs) in an
 * embedded Jetty on the ports web.xml names, against the PostgreSQL that bin/services.sh starts,
 * with an in-process GreenMail SMTP server where web.xml's mailhost points. Started once per
 * test run; Browser talks HTTP to it.
 */
public class Site {

    public static final String HTTP = "http://127.0.0.1:8080";
    public static final String HTTPS = "https://localhost:8443";

    public static WebAppContext context;
    public static GreenMail mail;

    /**
     * Being synchronized together with the null check lets test classes call this in any order
     * while the server starts only once; the class loader line still runs on every call because it
     * affects only the calling thread.
     */
    public static synchronized void start() throws Exception {
        if (context == null) startServer();
        // the webapp's JNDI names (java:comp/env) are found through its class loader
        Thread.currentThread().setContextClassLoader(context.getClassLoader());
    }

    private static void startServer() throws Exception {
        // Turns off the JDK HttpClient's hostname check; it is set here, before any Browser builds
        // its client.
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
        mail = new GreenMail(ServerSetupTest.SMTP);
        mail.start();

        Server server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setPort(8080);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        // The keystore path comes from the keystore system property, so the build must pass it;
        // the store is PKCS12 with the password changeit.
        ssl.setKeyStorePath(System.getProperty("keystore"));
        ssl.setKeyStorePassword("changeit");
        ssl.setKeyStoreType("PKCS12");
        HttpConfiguration secure = new HttpConfiguration();
        // Requests on the HTTPS connector are customized as secure ones; false turns off the SNI
        // host check.
        secure.addCustomizer(new SecureRequestCustomizer(false));
        ServerConnector https = new ServerConnector(server, ssl, new HttpConnectionFactory(secure));
        https.setPort(8443);
        server.addConnector(http);
        server.addConnector(https);

        // Adds JNDI support (Env and Plus configurations, after fragments), which jetty-env.xml
        // needs, and annotation scanning (before jetty-web.xml) to Jetty's default webapp
        // configurations.
        Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
        classes.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
            "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
            "org.eclipse.jetty.annotations.AnnotationConfiguration");
        context = new WebAppContext("src/main/webapp", "/");
        // Only the JSTL implementation jar on the container class path is scanned for TLDs and
        // fragments, so its tags resolve in the JSPs.
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/taglibs-standard-impl-[^/]*\\.jar$");
        // A servlet or filter that fails at startup makes server.start throw, so start fails at
        // once instead of leaving a half-started site.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
    }

    /** Runs SQL on the site's database with the given parameters; gives the first column of a query's first row. */
    public static String sql(String sql, Object... params) throws Exception {
        // Each call opens and closes its own connection in JDBC's default autocommit mode, so its
        // changes are visible to the webapp immediately.
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:54329/garlemex", "postgres", "");
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based; setObject lets the driver type each value, so an
                // Integer is sent as an integer.
                stmt.setObject(i + 1, params[i]);
            }
            // execute is false for inserts and updates, which therefore return null; a query with
            // no rows, or a null first column, also gives null.
            if (!stmt.execute()) return null;
            ResultSet rs = stmt.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A browser with its own cookies, so its own session; it follows no redirects. */
    public static class Browser {

        private final HttpClient http;

        public Browser() throws Exception {
            // A trust manager with empty checks accepts any certificate chain, including the
            // keystore's own certificate, whatever issued it.
            SSLContext trustAll = SSLContext.getInstance("TLS");
            trustAll.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            // A CookieManager with a null store and ACCEPT_ALL gives each Browser private
            // in-memory cookies, so each has its own session; NEVER returns redirects to the
            // caller as 3xx responses with a Location header.
            http = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
                .sslContext(trustAll).followRedirects(HttpClient.Redirect.NEVER).build();
        }

        /** Signs in as a seeded user, whose password is its username, over http and https. */
        public Browser signIn(String username) throws Exception {
            // Signs in on both schemes because they use different hosts with separate cookies and
            // so separate sessions; returning this allows new Browser().signIn(...).
            post(HTTP + "/login", "username", username, "password", username);
            post(HTTPS + "/login", "username", username, "password", username);
            return this;
        }

        public HttpResponse<String> get(String url) throws Exception {
            return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        }

        public HttpResponse<byte[]> getBytes(String url) throws Exception {
            return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        /** Posts a form given as name, value, name, value ... */
        public HttpResponse<String> post(String url, String... fields) throws Exception {
            List<String> pairs = new ArrayList<>();
            // Fields are read in name/value pairs, so an odd count throws on the missing value;
            // both are UTF-8 URL-encoded, so a space becomes +.
            for (int i = 0; i < fields.length; i += 2) {
                pairs.add(URLEncoder.encode(fields[i], StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            return http.send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(String.join("&", pairs))).build(),
                HttpResponse.BodyHandlers.ofString());
        }

        /** Posts a multipart form: the fields, then the file (when given) as "attachment". */
        public HttpResponse<String> postMultipart(String url, String fileName, byte[] file, String... fields) throws Exception {
            // nanoTime makes the boundary differ on each request; it must not occur inside any
            // field or in the file.
            String boundary = "----boundary" + System.nanoTime();
            StringBuilder head = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                // Field values are written raw, unencoded, each part ending in CRLF.
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
            }
            if (fileName != null) {
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"")
                    .append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            }
            byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
            // File bytes need a CRLF before the closing boundary; without a file, the last field
            // part already ends in one.
            byte[] end = ((fileName != null ? "\r\n" : "") + "--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            // The body is head, then file, then tail: for example a 100-byte head, a 10-byte file
            // and a 30-byte tail give 140 bytes, with the tail copied into the last 30.
            byte[] body = new byte[start.length + (file == null ? 0 : file.length) + end.length];
            System.arraycopy(start, 0, body, 0, start.length);
            // A fileName with a null file sends an empty attachment part.
            if (file != null) System.arraycopy(file, 0, body, start.length, file.length);
            System.arraycopy(end, 0, body, body.length - end.length, end.length);
            return http.send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}
