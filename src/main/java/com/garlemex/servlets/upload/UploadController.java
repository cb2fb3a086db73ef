package com.garlemex.servlets.upload;

import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.login.model.IUser;
import com.garlemex.servlets.AppException;
import com.garlemex.servlets.BaseServlet;
import com.garlemex.servlets.model.Node;
import com.garlemex.servlets.model.ParentNode;
import com.garlemex.servlets.upload.model.FileType;
import com.garlemex.servlets.upload.model.Upload;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.exolab.castor.jdo.Database;
import org.exolab.castor.jdo.OQLQuery;
import org.exolab.castor.jdo.PersistenceException;
import org.exolab.castor.jdo.QueryResults;

/**
 * Base servlet for file uploads: where uploads are stored, their file types, and fetching one.
 */
public class UploadController extends BaseServlet {

    Logger log = Logger.getLogger(this.getClass());

    /** Uploads hang from a node of this class */
    protected Class PARENT_CLASS = ParentNode.class;

    /** The upload class that dispatchGet loads */
    protected Class UPLOAD_CLASS = Upload.class;

    /** Uploads are stored under this directory of the web root */
    protected static final String UPLOAD_DIRECTORY = "/uploads/";
    /**
     * Always a forward slash, matching UPLOAD_DIRECTORY, whatever the server platform.
     */
    protected static final String FILE_SEPARATOR = "/";

    /**
     * Keeps only letters, digits, dots, dashes and underscores of a file name (the path the
     * browser may send is dropped); every other character becomes an underscore.
     */
    protected String warpFilename(String filename) {
        // Both separators are checked because browsers may send a full client path; with neither,
        // lastIndexOf gives -1 and the whole name is kept.
        String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        // Each disallowed character becomes one underscore, non-ASCII letters included: C:\docs\my
        // file.pdf becomes my_file.pdf.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The FileType whose extension ends the file name, or null when there is none. */
    protected FileType getFileTypeByExtension(String filename, Database db) throws PersistenceException {
        // Only the text after the last dot counts: archive.tar.gz looks up gz, and a trailing dot
        // looks up an empty extension.
        int dot = filename.lastIndexOf('.');
        if (dot < 0) return null;
        OQLQuery oql = db.getOQLQuery(" SELECT f FROM " + FileType.class.getName() + " f WHERE f.extension = $1 ");
        // Lower-cased so PDF and pdf find the same FileType; a stored extension in upper case is
        // never found.
        oql.bind(filename.substring(dot + 1).toLowerCase());
        QueryResults results = oql.execute();
        // When several types share an extension, the first one the query returns is used.
        return results.hasMore() ? (FileType) results.next() : null;
    }

    /** Verifies that the user is logged in and allowed on the node. */
    protected IUser checkPermission(HttpServletRequest request, Node node) throws LoginException, AccessException {
        // A missing sign-in ends in LoginException before the node is checked.
        IUser user = checkLogin(request);
        if (!node.hasUser(user)) {
            log.debug("ACCESS DENIED");
            throw new AccessException("");
        }
        return user;
    }

    /**
     * Returns the link of the upload named by the id parameter: anyone may fetch a public
     * upload, others need a user the upload allows.
     */
    protected String dispatchGet(HttpServletRequest request, HttpServletResponse response)
        throws LoginException, AccessException {
        // Stays VIEW_MAIN, with error_message set, whenever the upload cannot be loaded.
        String nextPage = VIEW_MAIN;
        Database db = null;
        try {
            // A missing or non-numeric id throws AppException, caught below.
            Integer id = convertInteger(request.getParameter("id"));
            db = getJDODatabase();
            // Castor loads objects only inside a transaction, even read-only ones; nothing here
            // commits it.
            db.begin();
            // ReadOnly: the upload is not locked or written back. An unknown id throws a
            // PersistenceException, which shows the database error message.
            Upload upload = (Upload) db.load(UPLOAD_CLASS, id, Database.ReadOnly);
            if (!upload.isPublic()) {
                // LoginException and AccessException are not caught here and go to the caller;
                // finally still runs.
                checkPermission(request, upload);
            }
            nextPage = upload.getLink();
        } catch (AppException ae) {
            log.debug("", ae);
            request.setAttribute("error_message", ae.getMessage());
        } catch (PersistenceException pe) {
            log.debug("", pe);
            request.setAttribute("error_message", MSG_DATABASE_ERROR);
        } finally {
            // db is still null here if getJDODatabase failed.
            closeJDODatabase(db);
        }
        return nextPage;
    }
}
