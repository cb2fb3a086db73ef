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
        SearchBean bean = new SearchBean();
        bean.setQuery("SELECT page_id, name FROM nav_page WHERE page_id < 3 ORDER BY page_id");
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
            return dispatchPdf(request, response, new File("src/test/resources/results.fo.xsl").toURI().toString(), null);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Site.start();
        for (Class servlet : new Class[] { ITextSearch.class, FopSearch.class }) {
            ServletHolder holder = new ServletHolder(servlet);
            holder.setInitParameter("jndi.database", "java:comp/env/jdbc/garlemex");
            Site.context.getServletHandler().addServletWithMapping(holder, "/" + servlet.getSimpleName());
        }
    }

    /** The text of the PDF that the controller renders for the session's search. */
    static String pdf(String controller) throws Exception {
        Browser browser = new Browser();
        browser.get(HTTP + "/" + controller + "?acton=search");
        HttpResponse<byte[]> pdf = browser.getBytes(HTTP + "/" + controller + "?acton=pdf");
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf.body()));
        try {
            return new PDFTextStripper().getText(document);
        } finally {
            document.close();
        }
    }

    @Test
    void iTextControllerRendersTheSessionsResults() throws Exception {
        String text = pdf("ITextSearch");
        assertTrue(text.contains("page_id") && text.contains("About") && text.contains("Members"), text);
    }

    @Test
    void fopControllerRendersTheSessionsResults() throws Exception {
        String text = pdf("FopSearch");
        assertTrue(text.contains("About") && text.contains("Members"), text);
    }
}
