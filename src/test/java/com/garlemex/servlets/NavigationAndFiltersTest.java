/*
 * Drives the started site over plain HTTP with one shared Browser that never signs in. It covers
 * NavigationController's object view and XML form, minified CSS and the HTTPS redirect for admin
 * pages. It also covers RedirectFilter and VanityUrlFilter, which are added to the running
 * context, and BaseServlet's parent links between nodes. Promo 900 is seeded only when absent, so
 * reruns against the same database still work. The filters are added to Site.context's servlet
 * handler and not removed, so they stay in place for later requests in the same run.
 */
package com.garlemex.servlets;

import static com.garlemex.servlets.Site.HTTP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlemex.servlets.Site.Browser;
import com.garlemex.servlets.content.VanityUrlFilter;
import com.garlemex.servlets.model.Node;

import java.net.http.HttpResponse;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.servlet.FilterHolder;
import org.exolab.castor.jdo.Database;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NavigationController, the filters and BaseServlet's node relationships on the started site.
 */
public class NavigationAndFiltersTest {

    static Browser browser;

    @BeforeAll
    static void start() throws Exception {
        Site.start();
        browser = new Browser();
        // sql returns null when the query finds no row, so the insert runs only the first time.
        if (Site.sql("SELECT name FROM promo WHERE promo_id = 900") == null) {
            Site.sql("INSERT INTO promo (promo_id, name, body, sort_order) VALUES (900, 'Spring', '<i>Flowers</i>', 1)");
        }
    }

    @Test
    void navigationShowsAnObjectsViewOrItsXml() throws Exception {
        // /promo/900 shows the promo's view, with its body rendered as HTML.
        String view = browser.get(HTTP + "/promo/900").body();
        assertTrue(view.contains("<h1>Spring</h1>") && view.contains("<i>Flowers</i>"), view);

        // Appending /xml gives the XML form, where the body's markup is escaped as text, and the
        // response must not be stored by caches.
        HttpResponse<String> xml = browser.get(HTTP + "/promo/900/xml");
        assertTrue(xml.body().contains("<name>Spring</name>") && xml.body().contains("<body>&lt;i&gt;Flowers&lt;/i&gt;</body>"), xml.body());
        assertEquals("no-store", xml.headers().firstValue("Cache-Control").orElse(""));

        // A WEB-INF path tacked onto an object path must be refused, and none of web.xml's content
        // (its web-app element) may appear.
        String refused = browser.get(HTTP + "/promo/900/WEB-INF/web.xml").body();
        assertTrue(refused.contains("Access denied") && !refused.contains("web-app"), refused);
    }

    @Test
    void cssIsServedMinified() throws Exception {
        HttpResponse<String> response = browser.get(HTTP + "/style.css");
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
        String css = response.body();
        // The first rule must come out in this compact form, with no comments and no line breaks
        // anywhere.
        assertTrue(css.startsWith("body{font-family:sans-serif;margin:0 2em}"), css);
        assertFalse(css.contains("/*") || css.contains("\n"));
    }

    @Test
    void adminPagesAreRedirectedToHttps() throws Exception {
        HttpResponse<String> response = browser.get(HTTP + "/admin/pages.jsp?x=1");
        assertEquals(302, response.statusCode());
        assertEquals("https://127.0.0.1:8443/admin/pages.jsp?x=1", response.headers().firstValue("Location").orElse(""));
    }

    @Test
    void redirectFilterForwardsWithinTheSiteAndRedirectsOut() throws Exception {
        // A RedirectFilter whose url starts with / forwards inside the site, so /moved/anything
        // returns the About page's body directly, with no 302.
        FilterHolder forward = new FilterHolder(RedirectFilter.class);
        forward.setInitParameter("url", "/page/1");
        Site.context.getServletHandler().addFilterWithMapping(forward, "/moved/*", EnumSet.of(DispatcherType.REQUEST));
        // An absolute url makes the filter answer with a 302 to that address instead.
        FilterHolder away = new FilterHolder(RedirectFilter.class);
        away.setInitParameter("url", "https://example.org/new");
        Site.context.getServletHandler().addFilterWithMapping(away, "/away/*", EnumSet.of(DispatcherType.REQUEST));

        assertTrue(browser.get(HTTP + "/moved/anything").body().contains("<h1>About</h1>"));
        HttpResponse<String> out = browser.get(HTTP + "/away/x");
        assertEquals(302, out.statusCode());
        assertEquals("https://example.org/new", out.headers().firstValue("Location").orElse(""));
    }

    @Test
    void vanityUrlFilterForwardsToItsPage() throws Exception {
        Site.sql("INSERT INTO vanity_url (vanity_url_id, vanity_url, page_id) VALUES (900, '/filtered', 1)");
        Site.context.getServletHandler().addFilterWithMapping(VanityUrlFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        assertTrue(browser.get(HTTP + "/filtered").body().contains("<h1>About</h1>"));
    }

    @Test
    void createRelationshipAndGetParentsAgree() throws Exception {
        Site.sql("INSERT INTO node (node_id, name, class_name) VALUES (9100, 'child', 'com.garlemex.servlets.model.Node')");
        // The servlet registered as the pageAdmin context attribute is a BaseServlet;
        // createRelationship takes the parent id first, then the child.
        BaseServlet servlet = (BaseServlet) Site.context.getServletContext().getAttribute("pageAdmin");
        Node child = new Node();
        child.setId(9100);

        // Node 9100 must already exist as a row; after linking, its parents are [1], and after
        // removal they are [].
        servlet.createRelationship(1, 9100);
        assertEquals("[1]", parentIds(servlet, child));
        servlet.removeRelationship(1, 9100);
        assertEquals("[]", parentIds(servlet, child));
    }

    static String parentIds(BaseServlet servlet, Node child) throws Exception {
        // getParents runs inside a transaction begun on the servlet's JDO database, and the
        // finally closes that database whether or not the read throws.
        Database db = servlet.getJDODatabase();
        try {
            db.begin();
            List<Node> parents = BaseServlet.getParents(child, db);
            // Ids are listed in the order getParents returns them, printed like [1].
            return parents.stream().map(Node::getId).toList().toString();
        } finally {
            BaseServlet.closeJDODatabase(db);
        }
    }
}
