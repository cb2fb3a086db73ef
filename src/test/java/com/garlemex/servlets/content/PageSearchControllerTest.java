/*
 * Runs the page search at /pageSearch, using a new Browser per test so each has its own session.
 * The session holds the current search. A search request stores it, and later next, previous,
 * page, sort and download requests in the same session act on it. Covers keyword prefixes, hiding
 * protected pages from anonymous users, paging, flipping the sort direction, the tab-separated
 * download and reset.
 */
package com.garlemex.servlets.content;

import static com.garlemex.servlets.Site.HTTP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlemex.servlets.Site;
import com.garlemex.servlets.Site.Browser;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The page search through HTTP: its Oracle Text SQL runs on PostgreSQL through the stand-in.
 */
public class PageSearchControllerTest {

    static final String SEARCH = HTTP + "/pageSearch";

    @BeforeAll
    static void start() throws Exception {
        Site.start();
    }

    /**
     * Takes the digits in the page span; (?s) lets . cross newlines, and if the span is missing,
     * the whole html comes back unchanged and the equals fails.
     */
    static String page(String html) {
        return html.replaceAll("(?s).*<span id=\"page\">(\\d+)</span>.*", "$1");
    }

    @Test
    void keywordPrefixFindsMatchingPagesAndHidesProtectedOnesFromAnonymousUsers() throws Exception {
        // comp is a prefix of company in the About page; Members matches too, but only a signed-in
        // user sees it.
        String anonymous = new Browser().get(SEARCH + "?acton=search&keywords=comp").body();
        assertTrue(anonymous.contains(">About</a>"), anonymous);
        assertFalse(anonymous.contains(">Home</a>") || anonymous.contains(">Members</a>"), anonymous);

        String signedIn = new Browser().signIn("user").get(SEARCH + "?acton=search&keywords=comp").body();
        assertTrue(signedIn.contains(">About</a>") && signedIn.contains(">Members</a>"), signedIn);
    }

    @Test
    void pagingMovesWithinTheResults() throws Exception {
        Browser editor = new Browser().signIn("editor");
        // Twelve matches; the checks below show pages numbered from 0 with ten results each, so
        // page 1 holds the last two.
        for (int i = 0; i < 12; i++) {
            PageControllerTest.createPage(editor, "0", "1", "Zebra " + i);
        }
        Browser b = new Browser();
        assertTrue(b.get(SEARCH + "?acton=search&keywords=zebr").body().contains("12 found"));
        // previous on page 0 stays at 0, next on the last page stays at 1, and pageNum 5 is
        // limited to 1.
        assertEquals("0", page(b.get(SEARCH + "?acton=previous").body()));
        assertEquals("1", page(b.get(SEARCH + "?acton=next").body()));
        String last = b.get(SEARCH + "?acton=next").body();
        assertEquals("1", page(last));
        // Splitting on the marker and subtracting one counts its occurrences: 2 results.
        assertEquals(2, last.split("class=\"result\"").length - 1);
        assertEquals("0", page(b.get(SEARCH + "?acton=previous").body()));
        assertEquals("1", page(b.get(SEARCH + "?acton=page&pageNum=1").body()));
        assertEquals("1", page(b.get(SEARCH + "?acton=page&pageNum=5").body()));
    }

    @Test
    void sortingTheSameColumnTwiceFlipsTheOrder() throws Exception {
        Browser b = new Browser();
        // A new search sorts ascending; sorting again by the current column flips to descending,
        // then back.
        assertTrue(b.get(SEARCH + "?acton=search&keywords=comp").body().contains("sorted <span id=\"sort\">ascending"));
        assertTrue(b.get(SEARCH + "?acton=sort&sortBy=default").body().contains("sorted <span id=\"sort\">descending"));
        assertTrue(b.get(SEARCH + "?acton=sort&sortBy=default").body().contains("sorted <span id=\"sort\">ascending"));
    }

    @Test
    void downloadReturnsTheResultsTabSeparated() throws Exception {
        Browser b = new Browser();
        b.get(SEARCH + "?acton=search&keywords=histor");
        HttpResponse<String> download = b.get(SEARCH + "?acton=download");
        // Only the media type before any ";" parameter such as charset is compared.
        assertEquals("text/tab-delimited", download.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        String[] lines = download.body().split("\n");
        assertEquals("page_id\tname\tlink\tcontent\tscore\tcontentdate", lines[0]);
        // split drops trailing empty strings, so a final newline doesn't add a line: the header
        // plus one result, page 1.
        assertEquals(2, lines.length);
        assertTrue(lines[1].startsWith("1\tAbout\t/page/1\t"), lines[1]);
    }

    @Test
    void resetEmptiesTheSearchAndPagingNeedsOne() throws Exception {
        Browser b = new Browser();
        // Paging with no search gives the prompt; after reset the same request gives it again, so
        // reset dropped the stored search.
        assertTrue(b.get(SEARCH + "?acton=next").body().contains("You must enter some search terms first."));
        b.get(SEARCH + "?acton=search&keywords=comp");
        assertTrue(b.get(SEARCH + "?acton=reset").body().contains("Search pages"));
        assertTrue(b.get(SEARCH + "?acton=next").body().contains("You must enter some search terms first."));
    }
}
