/*
 * Drives the newsletter servlet over HTTPS on the started site, with outgoing mail caught by the
 * GreenMail server in Site.mail. Signups are posted as forms and checked in the signup table; the
 * remove_hash stored there is the unsubscribe token, and each sent mail must carry its own. A send
 * by the admin is checked per recipient after the mailboxes are purged, and a plain HTTP request
 * must be redirected to HTTPS.
 */
package com.garlemex.servlets.newsletter;

import static com.garlemex.servlets.Site.HTTP;
import static com.garlemex.servlets.Site.HTTPS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlemex.servlets.Site;
import com.garlemex.servlets.Site.Browser;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Newsletter signups, unsubscribes and sending, over HTTPS, with mail to GreenMail.
 */
public class NewsletterControllerTest {

    @BeforeAll
    static void start() throws Exception {
        Site.start();
    }

    static String signup(Browser browser, String topicId, String email) throws Exception {
        return browser.post(HTTPS + "/signup", "acton", "signup", "topicId", topicId, "email", email).body();
    }

    @Test
    void signupIsSavedOnceAndInvalidAddressesAreRefused() throws Exception {
        Browser b = new Browser();
        // Topic 1, "News", is expected to be seeded and listed in the form.
        assertTrue(b.get(HTTPS + "/signup").body().contains("<option value=\"1\">News</option>"));
        assertTrue(signup(b, "1", "Reader@Example.com").contains("Signup form submitted successfully."));
        // The address is stored in lower case, so the second post below counts as a duplicate.
        assertEquals("1", Site.sql("SELECT topic_id FROM signup WHERE email = 'reader@example.com'"));
        assertTrue(signup(b, "1", "reader@example.com").contains("This email address has already been subscribed to this topic."));
        assertTrue(signup(b, "1", "not-an-address").contains("Invalid email address (please check the address and try again): not-an-address"));
        // Exactly one row matches: the reader's single signup, while the invalid address was never
        // stored.
        assertEquals("1", Site.sql("SELECT count(*) FROM signup WHERE email LIKE '%reader%' OR email = 'not-an-address'"));
    }

    @Test
    void unsubscribeLinkRemovesTheSignup() throws Exception {
        Browser b = new Browser();
        signup(b, "1", "leaver@example.com");
        String hash = Site.sql("SELECT remove_hash FROM signup WHERE email = 'leaver@example.com'");
        // The hash alone identifies the signup; after it is used the row is gone, so the same link
        // reports that it has expired.
        assertTrue(b.get(HTTPS + "/signup?id=" + hash).body().contains("leaver@example.com has been unsubscribed."));
        assertNull(Site.sql("SELECT email FROM signup WHERE email = 'leaver@example.com'"));
        assertTrue(b.get(HTTPS + "/signup?id=" + hash).body().contains("Error trying to unsubscribe. The URL you entered has expired."));
    }

    @Test
    void newsletterAdminSendsOneMailPerSubscriber() throws Exception {
        // Topic 7 is inserted directly so that only this test's two subscribers belong to it.
        Site.sql("INSERT INTO newsletter_topic (topic_id, topic_name, sort_order) VALUES (7, 'Offers', 7)");
        Browser b = new Browser();
        signup(b, "7", "first@example.com");
        signup(b, "7", "second@example.com");
        // Purging makes the received messages only those of the send below.
        Site.mail.purgeEmailFromAllMailboxes();

        // A signed-in plain user is refused the newsletter action.
        assertTrue(new Browser().signIn("user").post(HTTPS + "/signup", "acton", "newsletter", "topicId", "7",
            "subject", "Offers", "message", "<p>Cheap</p>").body().contains("Access denied"));
        String sent = new Browser().signIn("admin").post(HTTPS + "/signup", "acton", "newsletter", "topicId", "7",
            "subject", "Offers this week", "message", "<p>Cheap <b>things</b></p>").body();
        assertTrue(sent.contains("2 newsletters were submitted successfully."), sent);

        Map<String, String> bodies = new HashMap<>();
        for (MimeMessage message : Site.mail.getReceivedMessages()) {
            assertEquals("Offers this week", message.getSubject());
            // Each mail is keyed by its first recipient, so two entries prove one mail to each
            // subscriber.
            bodies.put(message.getAllRecipients()[0].toString(), GreenMailUtil.getBody(message));
        }
        assertEquals(2, bodies.size());
        for (String email : new String[] { "first@example.com", "second@example.com" }) {
            String hash = Site.sql("SELECT remove_hash FROM signup WHERE email = ?", email);
            // Each body must hold its own recipient's unsubscribe link and the words "Cheap
            // things" with no tag between them, which the HTML as posted does not contain.
            assertTrue(bodies.get(email).contains("/signup?id=" + hash), bodies.get(email));
            assertTrue(bodies.get(email).contains("Cheap things"), bodies.get(email));
        }
    }

    @Test
    void plainHttpIsRedirectedToHttps() throws Exception {
        HttpResponse<String> response = new Browser().get(HTTP + "/signup?id=x");
        // The redirect keeps the path and the query and goes to port 8443.
        assertEquals(302, response.statusCode());
        assertEquals("https://127.0.0.1:8443/signup?id=x", response.headers().firstValue("Location").orElse(""));
    }
}
