/*
 * Exercises the running site over HTTP, mostly as one signed-in admin: files are posted as
 * multipart forms, then checked through the database, the files written under src/main/webapp, and
 * the get and thumbnail requests. The upload helper is the common entry point: it posts under
 * parent node 1, reads the stored link from the reply page and maps it back to a node id with SQL.
 * The thumbnail helper requires a JPEG reply and decodes it, so size checks run on real pixels.
 * Site.start must run before any request, and the static admin browser carries its session across
 * all tests.
 */
package com.garlemex.servlets.content;

import static com.garlemex.servlets.Site.HTTP;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlemex.servlets.Site;
import com.garlemex.servlets.Site.Browser;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Uploading a file to a page, fetching it, and its thumbnails, through HTTP.
 */
public class UploadAndThumbnailTest {

    /**
     * Signed in once in start and shared by every test, so its session must stay valid for the
     * whole class.
     */
    static Browser admin;

    @BeforeAll
    static void start() throws Exception {
        Site.start();
        admin = new Browser().signIn("admin");
    }

    /** Uploads the file under the seeded parent node and returns the upload's id. */
    static String upload(String fileName, byte[] file, boolean isPublic) throws Exception {
        // The fields go as name/value pairs after the file; isPublic is sent as the text "true" or
        // "false", and parentId 1 is the node every upload here hangs under.
        String message = admin.postMultipart(HTTP + "/upload", fileName, file, "acton", "upload", "parentId", "1",
            "name", fileName, "description", "test file", "isPublic", String.valueOf(isPublic)).body();
        // Group 1 captures the href of the element with id "link", which is the same value stored
        // in upload.link and is the only key used to find the new row.
        Matcher link = Pattern.compile("id=\"link\" href=\"([^\"]+)\"").matcher(message);
        // Both the success text and the link must be present; the whole page is the failure
        // message, so a form error shows up in the report.
        assertTrue(message.contains("File uploaded successfully") && link.find(), message);
        // The returned id is the text of node_id, which callers append to URLs or turn back into
        // an Integer for further queries.
        return Site.sql("SELECT node_id FROM upload WHERE link = ?", link.group(1));
    }

    /**
     * The left half is red at alpha 128 and the right half stays fully transparent, so the
     * thumbnail code must flatten alpha before it can write a JPEG.
     */
    static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(255, 0, 0, 128));
        g.fillRect(0, 0, width / 2, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static BufferedImage thumbnail(Browser browser, String path) throws Exception {
        HttpResponse<byte[]> response = browser.getBytes(HTTP + "/thumbnail/" + path);
        // The reply body is the failure message, so an error page that comes back in place of an
        // image shows its text; ImageIO.read then gives null if the bytes are not a readable
        // image.
        assertEquals("image/jpeg", response.headers().firstValue("Content-Type").orElse(""), new String(response.body()));
        return ImageIO.read(new ByteArrayInputStream(response.body()));
    }

    @Test
    void superuserUploadsAFileToAParent() throws Exception {
        byte[] file = "plain text".getBytes();
        String id = upload("notes.txt", file, true);
        String link = Site.sql("SELECT link FROM upload WHERE node_id = ?", Integer.valueOf(id));
        // The link is a path relative to the web root, so prefixing src/main/webapp must reach the
        // exact bytes that were posted.
        assertArrayEquals(file, Files.readAllBytes(new File("src/main/webapp" + link).toPath()));
        // The upload is tied to its parent through node_node_xref, and the admin's upload is
        // expected to carry created_by 1.
        assertEquals("1", Site.sql("SELECT parent_id FROM node_node_xref WHERE child_id = ?", Integer.valueOf(id)));
        assertEquals("1", Site.sql("SELECT created_by FROM node WHERE node_id = ?", Integer.valueOf(id)));
    }

    @Test
    void uploadNeedsANameAndAFile() throws Exception {
        // A blank name is refused, and the reply shows the "Upload a file" form again.
        String noName = admin.postMultipart(HTTP + "/upload", "a.txt", "x".getBytes(), "acton", "upload", "parentId", "1",
            "name", "").body();
        assertTrue(noName.contains("Please enter all required information.") && noName.contains("Upload a file"), noName);
        // A file part with an empty name and no bytes counts as missing required data, unlike the
        // null case below.
        String noFile = admin.postMultipart(HTTP + "/upload", "", new byte[0], "acton", "upload", "parentId", "1",
            "name", "nothing").body();
        assertTrue(noFile.contains("Please enter all required information."), noFile);
        // With no file part at all the reply is a different message, so the two cases take
        // separate paths.
        String noPart = admin.postMultipart(HTTP + "/upload", null, null, "acton", "upload", "parentId", "1",
            "name", "nothing").body();
        assertTrue(noPart.contains("No file specified."), noPart);
        // Leaving out parentId is treated like a blank name.
        String noParent = admin.postMultipart(HTTP + "/upload", "a.txt", "x".getBytes(), "acton", "upload", "name", "a").body();
        assertTrue(noParent.contains("Please enter all required information.") && noParent.contains("Upload a file"), noParent);
        // A fresh browser has no session, so it gets the sign-in page instead of any upload
        // message.
        assertTrue(new Browser().postMultipart(HTTP + "/upload", "a.txt", "x".getBytes(), "acton", "upload",
            "parentId", "1", "name", "a").body().contains("Sign in"));
    }

    @Test
    void getServesPublicUploadsToAnyoneAndPrivateOnesToAllowedUsers() throws Exception {
        String open = upload("open.txt", "open file".getBytes(), true);
        // A public upload is served as its raw bytes even to an anonymous browser.
        assertEquals("open file", new Browser().get(HTTP + "/upload?acton=get&id=" + open).body());

        String closed = upload("closed.txt", "closed file".getBytes(), false);
        // The same request for a private upload sends an anonymous browser to sign in, a signed-in
        // plain user gets "Access denied", and the admin gets the bytes.
        assertTrue(new Browser().get(HTTP + "/upload?acton=get&id=" + closed).body().contains("Sign in"));
        assertTrue(new Browser().signIn("user").get(HTTP + "/upload?acton=get&id=" + closed).body().contains("Access denied"));
        assertEquals("closed file", admin.get(HTTP + "/upload?acton=get&id=" + closed).body());
    }

    @Test
    void thumbnailsAreJpegsWithinTheAskedSize() throws Exception {
        // The scale is the smaller of 100/400 = 0.25 and 80/200 = 0.4, so 400x200 becomes 100x50
        // and the aspect ratio is kept.
        BufferedImage png = thumbnail(admin, "100/80/" + upload("picture.png", png(400, 200), true));
        assertNotNull(png);
        assertEquals(100, png.getWidth());
        assertEquals(50, png.getHeight());

        // A one-page PDF is built in memory with the com.lowagie library, so a thumbnail of a
        // rendered first page can be tested without a fixture file.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, pdf);
        document.open();
        document.add(new Paragraph("First page"));
        document.close();
        BufferedImage first = thumbnail(admin, "60/60/" + upload("document.pdf", pdf.toByteArray(), true));
        // Only bounds are checked, because the rendered page size is not fixed; a portrait page is
        // limited by its height, so the height must land near 60.
        assertTrue(first.getWidth() <= 60 && first.getHeight() <= 60 && first.getHeight() > 50, first.getWidth() + "x" + first.getHeight());

        BufferedImage placeholder = thumbnail(admin, "64/48/" + upload("data.xyz", "no image".getBytes(), true));
        // An upload with no image to render gives a placeholder of exactly the asked size, 64x48.
        assertEquals(64, placeholder.getWidth());
        assertEquals(48, placeholder.getHeight());
    }

    @Test
    void thumbnailAccessRules() throws Exception {
        String id = upload("small.png", png(50, 50), true);
        // The upload is public, yet its thumbnail is still refused to an anonymous browser and to
        // a plain user who is not its creator.
        assertTrue(new Browser().get(HTTP + "/thumbnail/40/40/" + id).body().contains("Access denied"));
        assertTrue(new Browser().signIn("user").get(HTTP + "/thumbnail/40/40/" + id).body().contains("Access denied"));

        // an upload made by the plain user: its creator may have small thumbnails only
        Site.sql("INSERT INTO node (node_id, name, class_name, created_by) VALUES (9001, 'own.png', ?, 3)", PageUploadClass());
        File own = new File("src/main/webapp/uploads/test/own.png");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), png(50, 50));
        // The file must exist at the link path under the web root, since thumbnails are made from
        // the stored file.
        Site.sql("INSERT INTO upload (node_id, link, public_tf, watermark_tf) VALUES (9001, '/uploads/test/own.png', 'T', 'T')");
        Site.sql("INSERT INTO page_upload (node_id) VALUES (9001)");
        Browser user = new Browser().signIn("user");
        // The creator gets a 40 by 40 thumbnail, but 500 by 500 of the same upload is refused to
        // them and only the admin receives it.
        assertEquals(40, thumbnail(user, "40/40/9001").getWidth());
        assertTrue(user.get(HTTP + "/thumbnail/500/500/9001").body().contains("Access denied"));
        assertNotNull(thumbnail(admin, "500/500/9001"));
    }

    /**
     * node.class_name holds the fully qualified class name that the inserted row is loaded as.
     */
    static String PageUploadClass() {
        return com.garlemex.servlets.content.model.PageUpload.class.getName();
    }
}
