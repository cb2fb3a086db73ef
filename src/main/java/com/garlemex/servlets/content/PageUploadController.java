package com.garlemex.servlets.content;

import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.login.model.IUser;
import com.garlemex.login.model.User;
import com.garlemex.servlets.AppException;
import com.garlemex.servlets.content.model.PageUpload;
import com.garlemex.servlets.model.Node;
import com.garlemex.servlets.upload.UploadController;
import com.garlemex.servlets.upload.model.FileType;
import com.garlemex.util.UIDGenerator;
import com.garlemex.util.Utils;
import com.oreilly.servlet.multipart.FilePart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.exolab.castor.jdo.CacheManager;
import org.exolab.castor.jdo.Database;
import org.exolab.castor.jdo.PersistenceException;

public class PageUploadController extends UploadController 
{  
    Logger log = Logger.getLogger(this.getClass());
  
    //name of the logged-in user class
    protected Class USER_CLASS = User.class;
    
    //name of the upload JDO class
    protected Class UPLOAD_CLASS = PageUpload.class;
    
    protected String fileUploadLink = "/htmlarea/popups/file_upload.jsp?error=1&pageId=";
    protected String messageLink = "/htmlarea/popups/upload_message.jsp";
    protected String insertImageLink = "/htmlarea/popups/insert_image.jsp";
	
    public void init(ServletConfig config) throws ServletException 
    {
        //get DB class info from web.xml config
        log.debug("UploadClass before init: " + UPLOAD_CLASS);
        super.init(config);
        log.debug("UploadClass after init: " + UPLOAD_CLASS);
        // super.init may change UPLOAD_CLASS, so it is set again afterwards. The PageUpload cast
        // when the upload is created relies on this.
        UPLOAD_CLASS = PageUpload.class;
        log.debug("UploadClass after re-assignment: " + UPLOAD_CLASS);
        
        //get user class info from web.xml config
        String className = config.getInitParameter("userClass");
        // Without a userClass init parameter, User.class stays. An unknown class name is only
        // logged, and the previous value is kept.
        if (!Utils.isEmpty(className)) {
            try {
                USER_CLASS = Class.forName(className);
                log.debug("User class from web.xml config OK :" + className);
            } catch (ClassNotFoundException ce) {
                log.debug("CONFIG ERROR: User class from web.xml config NOT FOUND: " + className);
            }
        }
    }
  
    /*
     * Processes all HTTP GET and POST requests
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {        
        String nextPage = fileUploadLink;
        
        try {  
            //get command parm, if present
            String acton = request.getParameter("acton");

            //parse the params if this is an upload
            Hashtable params = null;
            // Parsing fails for requests that are not multipart. In that case params stays null
            // and acton keeps the query parameter value. On success the multipart "acton" replaces
            // it.
            try {
                params = parseMultipart(request);
                acton = (String)params.get("acton");
            } catch (Exception e) {
                log.debug("Request is NOT multipart/form-data");
            }
            
            log.debug("ACTON: " + acton);
            log.debug("REQUEST LENGTH: " + request.getContentLength());

            // "get" is the only action served without a login check.
            if ("get".equals(acton)) {
                nextPage = dispatchGet(request, response);
                //check login for all other actions
            } else {
                //if user is not logged in, show login page
                checkLogin(request);

                //"upload" is a file upload form submit so it's a multipart request
                if ("upload".equals(acton)) {
                    nextPage = dispatchUpload(request, response, params);
                }
            }

        } catch (AccessException ae) {
            log.debug("", ae);
            nextPage = VIEW_ACCESS_DENIED;
        } catch (LoginException le) {
            // The target computed so far is passed to the login view as "nextPage".
            request.setAttribute("nextPage", nextPage);
            nextPage = VIEW_LOGIN;
        }

        log.debug("Acton complete, forarding to: " + nextPage);
        
        // Every outcome is forwarded, including an unrecognised acton. That case goes to
        // fileUploadLink, which ends in "pageId=" with nothing appended.
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextPage);
        dispatcher.forward(request, response);
    }
    
    /**
     * Uploads the file specified in the parameters. The parameters must be parsed
     * from a multipart HTTP request.
     */
    protected String dispatchUpload(HttpServletRequest request, HttpServletResponse response, Hashtable params) throws LoginException, AccessException {
        // If returnPage is empty, it is replaced below by fileUploadLink plus the parent ID. For
        // example, parent 42 gives "/htmlarea/popups/file_upload.jsp?error=1&pageId=42".
        String nextPage = (String)params.get("returnPage");
        request.setAttribute("returnPage", nextPage);
        // a return page inside WEB-INF or META-INF is not used
        if (!Utils.isEmpty(nextPage) && !PageController.isForwardablePath(nextPage))
                nextPage = null;
        HttpSession session = request.getSession();
        Database db = null;
        ByteArrayOutputStream fileBytes = null;
        FileOutputStream fileOut = null;
        try {
            //get the parent ID
            Integer parentId = convertInteger((String)params.get("parentId"), true);
            checkRequired(parentId);
            
            //if no returnPage was set, create one now
            if (Utils.isEmpty(nextPage)) 
                    nextPage = fileUploadLink + parentId;
      
            //start DB transaction
            db = getJDODatabase();
            // The commit comes only after the file has been written, so a failure before then
            // leaves the database work uncommitted.
            db.begin();
            
            Node parent = (Node)db.load(PARENT_CLASS, parentId);
            
            if (parent == null)
                throw new AppException("You must select a parent first.");
            
            //create a new data file
            log.debug("about to create new upload: " + UPLOAD_CLASS);
            PageUpload upload = (PageUpload)UPLOAD_CLASS.newInstance();       
            // The upload is attached to its parent before the permission check. The check is
            // therefore made on an object already placed under that parent.
            parent.addChild(upload);

            //preserve the dataFile in case of login error
            checkPermission(request, upload);
            request.setAttribute("file", upload);
           
            //get DataFile info from params
            String name = (String)params.get("name");
            String desc = (String)params.get("description");
      
            String filename = (String)params.get("filename");
            // A missing value, or anything other than "true" in any case, gives false. Uploads are
            // therefore not public unless the form says so.
            Boolean isPublic = Boolean.valueOf((String)params.get("isPublic"));
            FilePart file = (FilePart)params.get("file");
            if (file == null)
                throw new AppException("No file specified.");
            
            fileBytes = (ByteArrayOutputStream)params.get("fileBytes");
            Long fileSize = new Long(fileBytes.size());
            
            log.debug("FILE: " + filename);
            log.debug("FILE SIZE: " + fileSize);
            log.debug("PUBLIC: " + isPublic);
            
            //now check for other required fields
            Object[] required = {filename, name};
            checkRequired(required);            
            
            //get rid of any special characters in the filename
            filename = warpFilename(filename);
            
            //create UNIQUE subdirectory
            String dir = UPLOAD_DIRECTORY + UIDGenerator.getUID() + FILE_SEPARATOR;
            // Each upload gets its own UID directory, so two uploads with the same filename do not
            // overwrite each other. The stored link is relative; the disk path is location + link.
            String link = dir + filename;
            log.debug("LINK: " + link);
      
            //get FileTeype from extension
            FileType type = getFileTypeByExtension(filename, db);
            
            //check to see if this is a validated user of the system
            IUser user = (IUser)session.getAttribute("user");
            // The session user is replaced by the instance loaded in this transaction, so
            // createdBy refers to a database-managed object.
            if ((user != null) && (user.getId() != null))
                user = (IUser)db.load(USER_CLASS, user.getId());
            upload.setCreatedBy(user);
            log.debug("userId: " + user.getId());
            
            //now create a JDO DataFile object for persistance
            upload.setFileType(type);
            upload.setName(name);
            upload.setLink(link);
            upload.setDescription(desc);
            upload.setPublic(isPublic.booleanValue());
            upload.setSize(fileSize);

            db.create(upload);
            
            //now write the file to disk
            File outDir = new File(location + dir);
            // The return value of mkdirs is not checked. If the directory cannot be made, the
            // FileOutputStream below throws FileNotFoundException, which is caught as an
            // IOException.
            outDir.mkdirs();
            File outFile = new File(location + link);
            fileOut = new FileOutputStream(outFile);
            fileBytes.writeTo(fileOut);
            
            // Complete the transaction
            db.commit();
            
            //expire cached objects
            CacheManager cm = db.getCacheManager();
            // The parent's cached copy is expired after commit so its children are reloaded with
            // the new upload.
            cm.expireCache(PARENT_CLASS, parentId);
            
            request.setAttribute("error_message", "File uploaded successfully");
            // Only a successful upload replaces the target with the message page, which carries
            // the link.
            nextPage = messageLink + "?link=" + link;
           
        } catch (AppException sne) {
            log.debug("", sne);
            request.setAttribute("error_message", sne.getMessage());
            //without a parent ID, go back to the upload form
            if (Utils.isEmpty(nextPage))
                nextPage = fileUploadLink;
        } catch (PersistenceException e) {
            log.debug("", e);
            request.setAttribute("error_message", MSG_DATABASE_ERROR);
        } catch (IOException ioe) {
            log.debug("", ioe);
            request.setAttribute("error_message", MSG_IO_ERROR);
        } catch (InstantiationException ie) {
            log.debug("", ie);
            request.setAttribute("error_message", MSG_RUNTIME_ERROR);
        } catch (IllegalAccessException ie) {
            log.debug("", ie);
            request.setAttribute("error_message", MSG_RUNTIME_ERROR);
            nextPage = VIEW_LOGIN;
        } finally {
            // This runs on every path, success or failure.
            closeJDODatabase(db);
            closeStream(fileBytes);
            closeStream(fileOut);
        }
        return nextPage;
    }  
}
