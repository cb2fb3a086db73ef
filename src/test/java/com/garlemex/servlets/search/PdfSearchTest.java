/*
 * Tests the abstract PDF search controllers through two small subclasses added as servlets to the
 * running site's context. A search action puts a SearchBean with a fixed SQL query into the
 * session under the controller's beanName; a later pdf action in the same browser renders those
 * results, and PDFBox extracts the text so it can be checked. The search must come first, because
 * the pdf request reads the bean that search stored. The last test gives extra instances their own
 * init parameters to show that one instance's settings do not affect another.
 */
package com.garlemex.servlets.search;

import static com.garlemex.servlets.Site.HTTP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.servlets.Site;
import com.garlemex.servlets.Site.Browser;
import com.garlemex.servlets.search.beans.ISearchBean;
import com.garlemex.servlets.search.beans.SearchBean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;

/**
 * The abstract PDF search controllers, each in a minimal subclass on the started site.
 */
public class PdfSearchTest {

    /** Searches the page names. */
    static String search(SearchController controller, HttpServletRequest request) {
        // The query is set directly, so generateQuery has nothing to build; page ids below 3 are
        // expected to include the pages named "About" and "Members".
        SearchBean bean = new SearchBean();
        bean.setQuery("SELECT page_id, name FROM nav_page WHERE page_id < 3 ORDER BY page_id");
        // The bean goes under the controller's own beanName, which is where its pdf action looks
        // for it.
        request.getSession().setAttribute(controller.beanName, bean);
        return controller.VIEW_RESULTS;
    }

    public static class ITextSearch extends SearchControllerIText {
        protected String dispatchSearch(HttpServletRequest request, HttpServletResponse response) {
            return search(this, request);
        }

        protected void generateQuery(ISearchBean bean) {
        }
    }

    public static class FopSearch extends SearchControllerFOP {
        protected String dispatchSearch(HttpServletRequest request, HttpServletResponse response) {
            return search(this, request);
        }

        protected void generateQuery(ISearchBean bean) {
        }

        protected String dispatchPdf(HttpServletRequest request, HttpServletResponse response)
            throws LoginException, AccessException {
            // The FOP subclass renders with the XSL-FO stylesheet from test resources, passed as a
            // file URI.
            return dispatchPdf(request, response, new File("src/test/resources/results.fo.xsl").toURI().toString(), null);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Site.start();
        // Each class is mapped at "/" plus its simple name and reads its database from the
        // jndi.database init parameter.
        for (Class servlet : new Class[] { ITextSearch.class, FopSearch.class }) {
            ServletHolder holder = new ServletHolder(servlet);
            holder.setInitParameter("jndi.database", "java:comp/env/jdbc/garlemex");
            Site.context.getServletHandler().addServletWithMapping(holder, "/" + servlet.getSimpleName());
        }
    }

    /** The text of the PDF that the controller renders for the browser's search. */
    static String pdf(Browser browser, String controller) throws Exception {
        // The search request fills the session, and the pdf request from the same Browser then
        // reads it.
        browser.get(HTTP + "/" + controller + "?acton=search");
        HttpResponse<byte[]> pdf = browser.getBytes(HTTP + "/" + controller + "?acton=pdf");
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        // The document is closed in finally, whether or not text extraction succeeds.
        PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf.body()));
        try {
            return new PDFTextStripper().getText(document);
        } finally {
            document.close();
        }
    }

    @Test
    void iTextControllerRendersTheSessionsResults() throws Exception {
        String text = pdf(new Browser(), "ITextSearch");
        // The iText output is expected to contain the column name page_id along with both page
        // names.
        assertTrue(text.contains("page_id") && text.contains("About") && text.contains("Members"), text);
    }

    @Test
    void fopControllerRendersTheSessionsResults() throws Exception {
        String text = pdf(new Browser(), "FopSearch");
        assertTrue(text.contains("search_results") && text.contains("About") && text.contains("Members"), text);
    }

    @Test
    void eachControllerKeepsItsOwnLoginRuleAndDatabase() throws Exception {
        ServletHolder guarded = new ServletHolder(ITextSearch.class);
        guarded.setInitParameter("jndi.database", "java:comp/env/jdbc/garlemex");
        guarded.setInitParameter("loginRequired", "true");
        guarded.setInitParameter("cacheTimeout", "0");
        Site.context.getServletHandler().addServletWithMapping(guarded, "/GuardedSearch");
        // With loginRequired true, an anonymous search gets the sign-in page.
        assertTrue(new Browser().get(HTTP + "/GuardedSearch?acton=search").body().contains("Sign in"));

        ServletHolder other = new ServletHolder(FopSearch.class);
        other.setInitParameter("jndi.database", "java:comp/env/jdbc/other");
        // A second instance with a different JNDI database is mapped and used, between two checks
        // of the guarded instance.
        Site.context.getServletHandler().addServletWithMapping(other, "/OtherSearch");
        new Browser().get(HTTP + "/OtherSearch?acton=reset");

        // The guarded instance still requires sign-in and still reads its own database, so neither
        // setting was taken over by the other instance.
        assertTrue(new Browser().get(HTTP + "/GuardedSearch?acton=search").body().contains("Sign in"));
        String text = pdf(new Browser().signIn("user"), "GuardedSearch");
        assertTrue(text.contains("About") && text.contains("Members"), text);
    }
}
