/*
 * Unit tests of BaseServlet's static helpers that run without a servlet container: integer and
 * date conversion, required-field and email checks, and HTML formatting. Failure cases assert the
 * exact message constant, so changing a message in BaseServlet shows up here. One test runs
 * conversions on several threads at once.
 */
package com.garlemex.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/**
 * BaseServlet's converters and checks, which every controller's form handling rests on.
 */
public class BaseServletTest {

    @Test
    void convertIntegerStripsCommasAndRefusesNonNumbers() throws Exception {
        // Surrounding spaces and thousands commas are both accepted: " 1,234 " gives 1234.
        assertEquals(Integer.valueOf(1234), BaseServlet.convertInteger(" 1,234 "));
        // The boolean chooses whether empty input gives null or is refused with
        // MSG_INVALID_INTEGER.
        assertNull(BaseServlet.convertInteger("", true));
        assertEquals(BaseServlet.MSG_INVALID_INTEGER,
            assertThrows(AppException.class, () -> BaseServlet.convertInteger("", false)).getMessage());
        assertThrows(AppException.class, () -> BaseServlet.convertInteger("12a"));
        assertThrows(AppException.class, () -> BaseServlet.convertInteger((String) null));
        // The list form converts each element in order.
        assertEquals(Arrays.asList(1, 2), BaseServlet.convertInteger(new ArrayList<>(Arrays.asList("1", "2"))));
    }

    @Test
    void convertDateReadsOnlyTheFullCalendarForm() throws Exception {
        assertEquals(new GregorianCalendar(2020, Calendar.JANUARY, 2).getTime(), BaseServlet.convertDate("01/02/2020"));
        assertNull(BaseServlet.convertDate("", true));
        // Each one is refused: single-digit month and day, month 13, 30 February, and ISO order.
        // The parse is strict and needs two-digit MM/dd.
        for (String bad : new String[] { "1/2/2020", "13/01/2020", "02/30/2020", "2020-01-02" }) {
            assertEquals(BaseServlet.MSG_INVALID_DATE,
                assertThrows(AppException.class, () -> BaseServlet.convertDate(bad)).getMessage(), bad);
        }
    }

    @Test
    void convertDateGivesEachOfSeveralThreadsItsOwnDate() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> same = new ArrayList<>();
        for (int t = 1; t <= 4; t++) {
            // Builds 01/11/2011 through 04/14/2014, a different date per thread, so a result
            // leaking between threads fails the check.
            String input = "0" + t + "/1" + t + "/201" + t;
            Date expected = BaseServlet.convertDate(input);
            same.add(threads.submit(() -> {
                for (int i = 0; i < 5000; i++) {
                    // With 5000 calls per thread, the calls overlap often enough to expose any
                    // parser state shared across threads.
                    if (!expected.equals(BaseServlet.convertDate(input))) return false;
                }
                return true;
            }));
        }
        for (Future<Boolean> f : same) assertTrue(f.get());
        threads.shutdown();
    }

    @Test
    void checkRequiredRefusesMissingValues() throws Exception {
        BaseServlet.checkRequired(new Object[] { "name", 1, Arrays.asList("x") });
        // Inside an Object array, null, whitespace-only strings and empty collections all count as
        // missing.
        for (Object[] missing : new Object[][] { { "name", null }, { "name", " " }, { new ArrayList<>() } }) {
            assertEquals(BaseServlet.MSG_MISSING_REQUIRED,
                assertThrows(AppException.class, () -> BaseServlet.checkRequired(missing)).getMessage());
        }
        // The String-array form refuses an empty array and any blank or null element.
        assertThrows(AppException.class, () -> BaseServlet.checkRequired(new String[0]));
        BaseServlet.checkRequired(new String[] { "a", "b" });
        assertThrows(AppException.class, () -> BaseServlet.checkRequired(new String[] { "a", "" }));
        assertThrows(AppException.class, () -> BaseServlet.checkRequired(new String[] { "a", null }));
        assertThrows(AppException.class, () -> BaseServlet.checkRequired(new ArrayList<>()));
    }

    @Test
    void checkValidEmailNamesTheBadAddress() throws Exception {
        BaseServlet.checkValidEmail("someone@example.com");
        BaseServlet.checkValidEmailList("a@example.com, b@example.org\nc@example.net");
        // The message is the constant followed by the offending address.
        assertEquals(BaseServlet.MSG_INVALID_EMAIL + "someone@",
            assertThrows(AppException.class, () -> BaseServlet.checkValidEmail("someone@")).getMessage());
        // The list form splits at commas and white space, newlines included, and names the bad
        // entry.
        assertEquals(BaseServlet.MSG_INVALID_EMAIL + "bad",
            assertThrows(AppException.class, () -> BaseServlet.checkValidEmailList("a@example.com bad")).getMessage());
    }

    @Test
    void formatHtmlEscapesLinksAndBreaksLines() {
        assertEquals("", BaseServlet.formatHTML(null));
        // Angle brackets are escaped, both CRLF and LF become <BR>, and an http URL is wrapped in
        // an anchor whose text is the URL.
        assertEquals("a &lt;b&gt;<BR>see <A HREF=\"http://x.org/a\">http://x.org/a</A><BR>end",
            BaseServlet.formatHTML("a <b>\r\nsee http://x.org/a\nend"));
    }
}
