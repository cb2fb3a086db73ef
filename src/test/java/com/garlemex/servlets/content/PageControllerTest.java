/*
 * Exercises the page servlet at /page over HTTP. It uses browsers signed in as the seeded admin,
 * editor and user, and fresh anonymous ones. Each form post names its action in the field acton,
 * followed by that form's fields. createPage fills a new page's form and reads the new id back
 * from the page list in the response. Tests share one database, so each looks only for the names
 * it adds, and several confirm results directly through Site.sql.
 */
package com.garlemex.servlets.content;

import static com.garlemex.servlets.Site.HTTP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlemex.servlets.Site;
import com.garlemex.servlets.Site.Browser;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pages through HTTP on the started site: showing, vanity URLs, editing, deleting, sections,
 * teams and promos.
 */
public class PageControllerTest {

    /**
     * Signed in once for the whole class; admin may edit sections, editor may not.
     */
    static Browser admin;
    static Browser editor;

    @BeforeAll
    static void start() throws Exception {
        Site.start();
        admin = new Browser().signIn("admin");
        editor = new Browser().signIn("editor");
    }

    /** Saves a new page under the parent and returns its id, read off the page list. */
    static String createPage(Browser browser, String parentId, String sectionId, String name, String... more) throws Exception {
        // returnList makes the response the page list that createPage searches; the content is
        // <p>name text</p>, so tests can look for "name text".
        String[] fields = { "acton", "page", "isSubmit", "true", "parentId", parentId, "sectionId", sectionId,
            "name", name, "display", "true", "content", "<p>" + name + " text</p>", "returnList", "1" };
        // Extra name/value pairs follow the fixed ones, for example "vanityUrl:" and "/contact".
        String[] all = new String[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        String list = browser.post(HTTP + "/page", all).body();
        // Finds an item with id<digits> whose link text is any dashes, an optional space and the
        // exact name; for example id12"><a href="/page/12">-- Child page< gives 12.
        Matcher m = Pattern.compile("id(\\d+)\"><a href=\"/page/\\d+\">-* ?" + Pattern.quote(name) + "<").matcher(list);
        // The list is the failure message, so a missing page shows what came back.
        assertTrue(m.find(), list);
        return m.group(1);
    }

    @Test
    void showsAPublicPageAndSendsAnonymousUsersToLoginForAProtectedOne() throws Exception {
        Browser anonymous = new Browser();
        // A fresh Browser has no session, so it is anonymous.
        String about = anonymous.get(HTTP + "/page/1").body();
        assertTrue(about.contains("<h1>About</h1>") && about.contains("About our <b>company</b>"), about);

        String members = anonymous.get(HTTP + "/page/2").body();
        // Page 2 is protected: the anonymous visitor gets the sign-in form carrying /page/2 as a
        // value, and none of the page's content.
        assertTrue(members.contains("Sign in") && members.contains("value=\"/page/2\""), members);
        assertFalse(members.contains("handbook"));
        assertTrue(editor.get(HTTP + "/page/2").body().contains("handbook"));
    }

    @Test
    void pageWithoutContentRedirectsToItsOutsideLink() throws Exception {
        // A page with a link but no content; the post's response isn't checked, and the page id is
        // read from nav_page by name.
        editor.post(HTTP + "/page", "acton", "page", "isSubmit", "true", "parentId", "0", "sectionId", "1",
            "name", "Elsewhere", "link", "http://example.com/elsewhere", "returnList", "1");
        HttpResponse<String> shown = new Browser().get(HTTP + "/page/" + Site.sql("SELECT page_id FROM nav_page WHERE name = ?", "Elsewhere"));
        // The 302 is visible because Browser never follows redirects.
        assertEquals(302, shown.statusCode(), shown.body());
        assertEquals("http://example.com/elsewhere", shown.headers().firstValue("Location").orElse(""));
    }

    @Test
    void vanityUrlForwardsToItsPage() throws Exception {
        // /about returns the About page's content.
        assertTrue(new Browser().get(HTTP + "/about").body().contains("About our <b>company</b>"));
    }

    @Test
    void teamMemberCreatesAPageWithAVanityUrlAndEditsIt() throws Exception {
        // The field name "vanityUrl:" with nothing after the colon adds a new vanity URL.
        String id = createPage(editor, "0", "1", "Contact", "vanityUrl:", "/contact");
        assertTrue(new Browser().get(HTTP + "/contact").body().contains("Contact text"));

        String form = editor.get(HTTP + "/page?acton=page&id=" + id).body();
        // The edit form names each saved vanity URL field vanityUrl:<id>; posting that name with a
        // new value changes that URL.
        Matcher vanity = Pattern.compile("name=\"vanityUrl:(\\d+)\" value=\"/contact\"").matcher(form);
        assertTrue(vanity.find(), form);
        String saved = editor.post(HTTP + "/page", "acton", "page", "isSubmit", "true", "id", id, "parentId", "0",
            "sectionId", "1", "name", "Contact us", "content", "<p>Write to us</p>",
            "vanityUrl:" + vanity.group(1), "/write").body();
        assertTrue(saved.contains("Page updated successfully.") && saved.contains("Write to us"), saved);
        assertTrue(new Browser().get(HTTP + "/write").body().contains("Write to us"));
        // The old /contact gives 404 afterwards, so the edit replaced the URL rather than adding a
        // second one.
        assertEquals(404, new Browser().get(HTTP + "/contact").statusCode());
    }

    @Test
    void seededPageSavesUnchanged() throws Exception {
        // Re-posting page 1 with its shown name, order, display flag and content must succeed.
        String saved = admin.post(HTTP + "/page", "acton", "page", "isSubmit", "true", "id", "1", "parentId", "0",
            "sectionId", "1", "name", "About", "sortOrder", "1", "display", "true",
            "content", "<p>About our <b>company</b> and its history.</p>").body();
        assertTrue(saved.contains("Page updated successfully."), saved);
    }

    @Test
    void pageWithChildrenIsNotDeletedButALeafIs() throws Exception {
        String parent = createPage(editor, "0", "1", "Parent page");
        String child = createPage(editor, parent, "1", "Child page");

        // Deleting the page that now has a child is refused.
        String refused = editor.post(HTTP + "/page", "acton", "deletePage", "id", parent, "submit", "Delete").body();
        assertTrue(refused.contains("Pages with children can't be deleted."), refused);

        // A GET of deletePage shows a confirmation naming the page; the post with submit then
        // deletes it.
        assertTrue(editor.get(HTTP + "/page?acton=deletePage&id=" + child).body().contains("Delete page Child page"));
        String deleted = editor.post(HTTP + "/page", "acton", "deletePage", "id", child, "submit", "Delete", "returnList", "1").body();
        // With returnList, the list returned after deletion must no longer include the child.
        assertTrue(deleted.contains("Page deleted successfully.") && !deleted.contains("Child page"), deleted);
    }

    @Test
    void pageIsCreatedAfterTheNewestWasDeletedAndItsAddressVisited() throws Exception {
        String probe = createPage(admin, "0", "1", "Probe", "templateId", "1");
        // The probe is deleted and an anonymous browser then visits its address (response
        // unchecked) before a second page is created, which must display normally.
        admin.post(HTTP + "/page", "acton", "deletePage", "id", probe, "submit", "Delete");
        new Browser().get(HTTP + "/page/" + probe);
        String next = createPage(admin, "0", "1", "Probe again", "templateId", "1");
        assertTrue(new Browser().get(HTTP + "/page/" + next).body().contains("Probe again text"));
    }

    @Test
    void onlyASuperuserEditsSections() throws Exception {
        // editor is refused section editing; admin's save succeeds and shows the section team
        // form.
        assertTrue(editor.post(HTTP + "/page", "acton", "section", "name", "Shop", "submit", "Save").body()
            .contains("Access denied"));
        String saved = admin.post(HTTP + "/page", "acton", "section", "name", "Shop", "submit", "Save").body();
        assertTrue(saved.contains("Section updated successfully.") && saved.contains("Section team"), saved);
    }

    @Test
    void teamMembersMayEditTheirSectionsPagesUntilRemoved() throws Exception {
        // A section saved without an id is new; its id is read off the response's sectionId field.
        String team = admin.post(HTTP + "/page", "acton", "section", "name", "Team section", "submit", "Save").body();
        Matcher section = Pattern.compile("name=\"sectionId\" value=\"(\\d+)\"").matcher(team);
        assertTrue(section.find(), team);
        String sectionId = section.group(1);
        String page = createPage(admin, "0", sectionId, "Team page");
        Browser user = new Browser().signIn("user");
        // user isn't in the new section's team yet, so editing its page is refused.
        assertTrue(user.get(HTTP + "/page?acton=page&id=" + page).body().contains("Access denied"));

        // Moves id 3, the seeded user's id as the check after it shows, from unassigned into the
        // team.
        String added = admin.post(HTTP + "/page", "acton", "setTeam", "sectionId", sectionId, "unassigned", "3", "addToTeam", "Add").body();
        assertTrue(added.contains("Team updated successfully."), added);
        assertTrue(user.get(HTTP + "/page?acton=page&id=" + page).body().contains("value=\"Team page\""));

        // Removing id 3 takes effect for the already signed-in user on the very next request.
        admin.post(HTTP + "/page", "acton", "setTeam", "sectionId", sectionId, "assigned", "3", "removeFromTeam", "Remove");
        assertTrue(user.get(HTTP + "/page?acton=page&id=" + page).body().contains("Access denied"));
    }

    @Test
    void promoSavedWithAPageShowsOnIt() throws Exception {
        String page = createPage(editor, "0", "1", "Sale page");
        // The pageId:<id> field set to true ties the promo to that page.
        String saved = editor.post(HTTP + "/page", "acton", "promo", "name", "Winter sale", "body", "<b>Half price</b>",
            "pageId:" + page, "true", "submit", "Save").body();
        assertTrue(saved.contains("Promo updated successfully.") && saved.contains("Winter sale"), saved);
        // The promo shows on its page as an h3 title followed by its body HTML, and does not show
        // on page 1.
        assertTrue(new Browser().get(HTTP + "/page/" + page).body().contains("<h3>Winter sale</h3><b>Half price</b>"));
        assertFalse(new Browser().get(HTTP + "/page/1").body().contains("Winter sale"));

        String id = Site.sql("SELECT promo_id FROM promo WHERE name = ?", "Winter sale");
        Browser user = new Browser().signIn("user");
        // user may neither change this promo by id nor create one tied to the page.
        assertTrue(user.post(HTTP + "/page", "acton", "promo", "id", id, "name", "Summer sale", "body", "<b>Full price</b>",
            "submit", "Save").body().contains("Access denied"));
        assertTrue(user.post(HTTP + "/page", "acton", "promo", "name", "Own sale", "body", "<b>Sale</b>",
            "pageId:" + page, "true", "submit", "Save").body().contains("Access denied"));
        // Integer.valueOf makes setObject send an integer to compare with promo_id; the name must
        // still be Winter sale.
        assertEquals("Winter sale", Site.sql("SELECT name FROM promo WHERE promo_id = ?", Integer.valueOf(id)));
    }

    @Test
    void pageRulesRefuseBadInput() throws Exception {
        // A page given its own id as parentId is refused.
        String own = editor.post(HTTP + "/page", "acton", "page", "isSubmit", "true", "id", "1", "parentId", "1",
            "sectionId", "1", "name", "About").body();
        assertTrue(own.contains("ERROR: A page cannot be its own parent."), own);

        String missing = editor.post(HTTP + "/page", "acton", "page", "isSubmit", "true", "parentId", "0",
            "sectionId", "1", "name", "").body();
        assertTrue(missing.contains("Please enter all required information."), missing);

        // Month 13 and day 45 cannot parse in either day-month order.
        String badDate = editor.post(HTTP + "/page", "acton", "page", "isSubmit", "true", "parentId", "0",
            "sectionId", "1", "name", "Dated", "expireDate", "13/45/2020").body();
        assertTrue(badDate.contains("Invalid date entered."), badDate);
    }

    @Test
    void expiredPageSendsAnonymousUsersToLogin() throws Exception {
        // An expiry date in the past: anonymous visitors get the expired notice and the sign-in
        // form, while editor still sees the content.
        String page = createPage(editor, "0", "1", "Old news", "expireDate", "01/01/2020");
        String shown = new Browser().get(HTTP + "/page/" + page).body();
        assertTrue(shown.contains("The content you have requested has expired.") && shown.contains("Sign in"), shown);
        assertTrue(editor.get(HTTP + "/page/" + page).body().contains("Old news text"));
    }
}
