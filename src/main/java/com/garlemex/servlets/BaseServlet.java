package com.garlemex.servlets;

import com.Ostermiller.util.Base64;
import com.garlemex.database.DataSourceBean;
import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.login.model.IUser;
import com.garlemex.servlets.model.Node;
import com.garlemex.servlets.upload.util.MonitoredDiskFileItemFactory;
import com.garlemex.servlets.upload.util.UploadListener;
import com.garlemex.util.EmailUtils;
import com.garlemex.util.StringUtils;
import com.garlemex.util.Utils;
import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.castor.jdo.engine.DatabaseRegistry;
import org.exolab.castor.jdo.Database;
import org.exolab.castor.jdo.DatabaseNotFoundException;
import org.exolab.castor.jdo.JDOManager;
import org.exolab.castor.jdo.OQLQuery;
import org.exolab.castor.jdo.PersistenceException;
import org.exolab.castor.jdo.QueryResults;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.XMLException;

public class BaseServlet extends HttpServlet {

    static Logger log = Logger.getLogger("com.garlemex.servlets.BaseServlet");
    // the following values can be changed to point to different locations for these resources
    protected static final String WEB_INF_DIR = "WEB-INF/";
    protected static final String ETC_DIR = "etc/";
    protected static final String ICONS_DIR = "icons/";
    protected static final String MAPPING_FILE = "mapping.xml";
    protected static final String DATABASE_FILE = "database.xml";

    public static final String STD_HTTP_PORT = "80";
    public static final String STD_HTTPS_PORT = "443";

    // MAX FILE UPLOAD SIZE
    protected int MAX_UPLOAD_SIZE = 67634176;
    
    protected String userClass = "com.garlemex.login.model.User";
    
    // VIEW CONSTANTS (NOTE: these may need to be overriden by subclasses)
    protected static final String VIEW_ROOT = "/";
    protected static String VIEW_MAIN = VIEW_ROOT;
    protected static String VIEW_LOGIN = VIEW_ROOT + "login/index.jsp";
    protected static String VIEW_ADMIN_USERS = VIEW_ROOT + "login/admin_users.jsp";
    protected static String VIEW_MODIFY_USER = VIEW_ROOT + "login/admin_users_modify.jsp";
    protected static String VIEW_ACCESS_DENIED = VIEW_ROOT + "access_denied.jsp";
    protected static final String VIEW_NONE = "NONE"; //use this to disable view changes when implementing an action
    
    // MESSAGE CONSTANTS
    protected static String MSG_STRING_LENGTH_ERROR = "Invalid field length. The maximum length for this field is ";
    protected static final String MSG_UNKNOWN_ERROR = "Could not perform action: An unknown error has occurred."; 
    protected static final String MSG_DATABASE_ERROR = "Could not perform action: A database error has occurred. This could be due to a concurrent modification of the item you were editing. Please try resubmitting your edits."; 
    protected static final String MSG_LDAP_ERROR = "Could not perform action: An LDAP error has occurred."; 
    protected static final String MSG_IO_ERROR = "Could not perform action: A file I/O error has occurred."; 
    protected static final String MSG_RUNTIME_ERROR = "Could not perform action: A runtime error has occurred."; 
    protected static final String MSG_MAPPING_ERROR = "Could not perform action: A mapping error has occurred."; 
    protected static final String MSG_XML_ERROR = "Could not perform action: An XML error has occurred."; 
    protected static final String MSG_INVALID_INTEGER = "Invalid number entered. Please check your data and try again.";
    protected static final String MSG_INVALID_FLOAT = "Invalid number entered. Please check your data and try again.";
    protected static final String MSG_INVALID_EMAIL = "Invalid email address (please check the address and try again): ";
    protected static final String MSG_MISSING_REQUIRED = "Please enter all required information.";
    protected static final String MSG_NOT_MULTIPART = "The request is not Multipart/form-data."; 
    protected static final String MSG_INVALID_PASSWORD = "Invalid username/password combination.";
    protected static final String MSG_USER_EXPIRED = "Account expired.";
    protected static String MSG_USER_DISABLED = "Account disabled by administrator.";
    protected static final String MSG_USER_UPDATED = "User successfully updated.";
    protected static final String MSG_INVALID_USERNAME = "Invalid username/password combination.";
    protected static final String MSG_PASSWORD_MISMATCH = "Password and confirmation password must match";
    protected static final String MSG_PREEXISTING_USERNAME = "That username is already in use. Please choose another."; 
    protected static final String MSG_USER_ADDED = "New user created. Thank you for adding any additional user information.";
    protected static final String MSG_MAKE_DIR_FAILED = "Unable to create directory: ";
    protected static final String MSG_PROPERTIES_NOT_FOUND  = "Properties file not found.";
    protected static final String MSG_UNABLE_TO_SECURE = "ERROR: This request requires SSL.";  
    protected static final String MSG_REDIRECTED_SECURE = "Request forwarded to https.";
    protected static final String MSG_INVALID_DATE = "Invalid date entered. Acceptable dates are in the format: MM/DD/YYYY";
  
    
    // ACCESS GROUP CONSTANTS
    protected static final String ACCESS_SUPERUSER = "SUPERUSER";
    
    protected String location = "";
	private String httpPort = STD_HTTP_PORT;
	private String httpsPort = STD_HTTPS_PORT;
    private String httpsHeaderName = null;
    private String httpsHeaderValue = null;
	
    private boolean useMultipartBuffer = true;
    
    //web app context
    protected ServletContext application;
    
    protected Mapping mapping;
    protected static JDOManager jdo;
    protected static final SimpleDateFormat CALENDAR_FORMAT;
    
    static {
    	// Calendar instance
       	CALENDAR_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
       	// Strict parsing rejects out-of-range parts such as month 13 or day 32, instead of rolling
       	// them into a later date.
       	CALENDAR_FORMAT.setLenient(false);
    }
    
    // Locate URLs
    protected static final Pattern LINK_PATTERN =
    Pattern.compile("https?://\\S*");
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        
        log.info(this.getClass().getName() + " - init");
        this.application = config.getServletContext();
        
        log.debug("context: " + application.toString());
        // A context without a display name returns null here, which is logged as "null".
        log.debug("context name: " + application.getServletContextName());
		
		httpPort = application.getInitParameter("securelogin.http.port");
		// A missing or empty init parameter falls back to the standard port, 80.
		if (Utils.isEmpty(httpPort)) {
		    httpPort = STD_HTTP_PORT;
		}
		httpsPort = application.getInitParameter("securelogin.https.port");
		// A missing or empty init parameter falls back to the standard port, 443.
		if (Utils.isEmpty(httpsPort)) {
		    httpsPort = STD_HTTPS_PORT;
		}
        httpsHeaderName = application.getInitParameter("securelogin.https.headername");
        httpsHeaderValue = application.getInitParameter("securelogin.https.headervalue");
		log.debug("HTTP PORT: " + httpPort + " HTTPS PORT: " + httpsPort);
        log.debug("HTTPS HEADER: " + httpsHeaderName + " VALUE: " + httpsHeaderValue);
		
        //whether to buffer the multipart streams to disk
        String pUseMultipartBuffer = config.getInitParameter("useMultipartBuffer");
        if (!Utils.isEmpty(pUseMultipartBuffer)) {
            // Any value other than "true", in any letter case, turns buffering off.
            useMultipartBuffer = Boolean.valueOf(pUseMultipartBuffer);
        }
        
        try {
            //lookup the work directory
            location = application.getRealPath("/");
            // getRealPath returns null when the web app is not unpacked to disk. In that case the
            // context root's resource URL is stored instead, so location may be a URL string
            // rather than a file path.
            if (location == null) {
                location = application.getResource("/").toString();
            }

            log.debug("location: " + location);
            
            //locate the mapping file
            String mappingFile = getServletConfig().getInitParameter(MAPPING_FILE);
            log.debug("mapping file from param: " + mappingFile);
            // The init parameter is looked up under the key "mapping.xml", which is also the
            // default file name.
            if (mappingFile == null) mappingFile = MAPPING_FILE;
            // getResource returns null if the file is absent. The toString on the next line then
            // fails, and the catch below rethrows that failure as a ServletException, so init
            // aborts.
            URL mappingUrl = application.getResource("/" + WEB_INF_DIR + ETC_DIR + mappingFile);
            log.debug("mapping URL: " + mappingUrl.toString());
            
            //locate the database.xml file
            String databaseFile = getServletConfig().getInitParameter(DATABASE_FILE);
            log.debug("database file from param: " + databaseFile);
            // The init parameter is looked up under the key "database.xml", which is also the
            // default file name.
            if (databaseFile == null) databaseFile = DATABASE_FILE;
            URL databaseUrl = application.getResource("/" + WEB_INF_DIR + ETC_DIR + databaseFile);
            String databaseFileLocation = databaseUrl.toString();
            log.debug("database file location: " + databaseFileLocation);
            
            //grab the name of the database
            String databaseName = getServletConfig().getInitParameter("database.name");
            log.debug("databaseName: " + databaseName);
            // This name must match a database defined in the loaded JDO configuration.
            if (databaseName == null) databaseName = "database";

            //load the mapping
            mapping = new Mapping(BaseServlet.class.getClassLoader());
            log.debug("about to load mapping");
            mapping.loadMapping(mappingUrl);
            log.debug(" ...done");
            
            //load the JDO database
            if (!DatabaseRegistry.isDatabaseRegistred(databaseName)) {
                log.debug("about to load JDO config from: " + databaseFileLocation);
                JDOManager.loadConfiguration(databaseFileLocation);
            } else {
                log.debug("JDO Config already loaded -SKIPPING");
            }
            log.debug("about to create JDO instance: " + databaseName);
            // The JDO manager is static, so every servlet sharing this class uses whichever
            // instance was created by the last servlet to run init.
            jdo = JDOManager.createInstance(databaseName);
            log.debug(" ...done");
            log.debug("JDO: " + jdo);
            
            //run any necessary install procedures
            this.install();
            
        } catch (Exception e) {
            log.debug("", e);
            // Every init failure, including a missing resource, becomes a ServletException, which
            // stops the servlet from being put into service.
            throw new ServletException(e);
        }
    }    

    /**
     * Parses a multipart request using the Apache Commons file upload library
     *
     * @param request
     * @return
     * @throws AppException
     * @throws FileUploadException
     */
    protected Map parseCommonsMultipart(HttpServletRequest request) throws AppException,
    FileUploadException {

        // Non-multipart requests are refused before anything is read from the stream.
        if (!ServletFileUpload.isMultipartContent(request))
        throw new AppException(MSG_NOT_MULTIPART);

        //declare result map
        Map output = new HashMap();

        //listener will monitor upload progress if enabled
        UploadListener listener = new UploadListener(request, 0);

        //Create a factory for disk-based file items
        FileItemFactory factory = new MonitoredDiskFileItemFactory(listener);

        //Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);

        //Parse the request
        List items = upload.parseRequest(request);

        Iterator i = items.iterator();
        while (i.hasNext()) {
            FileItem item = (FileItem)i.next();

            if (item.isFormField()) {
                // Form fields are stored as strings and file fields as FileItem objects under the
                // same map. A repeated field name keeps only the last item.
                output.put(item.getFieldName(), item.getString());
                log.debug("PARAM PART! - " + item.getFieldName());
            } else {
                output.put(item.getFieldName(), item);
                log.debug("FILE PART! - " + item.getFieldName());
            }
        }

        return output;
    }

    /**
     * Parses a multipart form request using com.oreilly.servlet.multipart
     *
     * @param request
     * @return parameter map
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    protected Hashtable parseMultipart(HttpServletRequest request) throws IOException, UnsupportedEncodingException {
        return parseMultipart(request, "attachment");
    }

    /**
     * Parses a multipart form request using com.oreilly.servlet.multipart
     *
     * @param request
     * @return parameter map
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    protected Hashtable parseMultipart(HttpServletRequest request, String fileNameParam)
    throws IOException, UnsupportedEncodingException {
        
        log.debug("BaseServlet.parseMultipart() MAX_UPLOAD_SIZE = " + MAX_UPLOAD_SIZE);

        //hashtable to hold results
        Hashtable params = new Hashtable();
        ParamPart param = null;

        //parse multipart form
        MultipartParser multi = new MultipartParser(request, MAX_UPLOAD_SIZE, useMultipartBuffer, true);
        Part p = null;
        FilePart file = null;
        String name = null;
        String value = null;
        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
        String filename = "";
        String extension = "";

        while ((p = multi.readNextPart()) != null) {
            // Only the file part whose field name equals fileNameParam is captured; other file
            // parts are skipped. All matching parts write into one shared buffer, so repeated
            // matches are appended together in fileBytes.
            if (p.isFile() && fileNameParam.equals(p.getName())) {
                log.debug("FILE PART! - " + p.getName());
                file = (FilePart)p;
                // A null rename policy leaves the client-supplied file name unchanged.
                file.setRenamePolicy(null);
                filename = file.getFileName();
                file.writeTo(fileBytes);
                if (filename != null) {
                    params.put("filename", filename);
                }
                params.put("file", file);
                params.put("fileBytes", fileBytes);
                log.debug("FILE SIZE: " + fileBytes.size());
            } else if (p.isParam()) {
                log.debug("PARAM PART! - " + p.getName());
                param = (ParamPart)p;
                name = param.getName();
                value = param.getStringValue();
                // If a field name repeats, the last value read replaces earlier ones.
                params.put(name, value);
            }
        }
        return params;
    }

    /**
     * Performs any one-time installation procedures (such as adding users) needed by this application. Subclasses should override this method.
     */
    protected void install() throws Exception {}

    /**
     * If an undefined action is requested, this method will forward the user to the main page
     *
     * @param request the request object
     * @param response the response object
     * @throws javax.servlet.ServletException caused by the request dispatcher
     * @throws java.io.IOException caused by the request dispatcher
     */
    protected void dispatchUndefinedAction(HttpServletRequest request,
    HttpServletResponse response) throws ServletException, IOException {
        //get request dispatcher
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(VIEW_MAIN);

        // The view is a context-relative path; subclasses may change VIEW_MAIN.
        dispatcher.forward(request, response);
    }

    protected void setNodeFields(Node node, HttpServletRequest request, Database db) throws PersistenceException {
        // With any argument null, the node is left untouched and no error is raised.
        if (node == null || request == null || db == null) return;

        HttpSession session = request.getSession();
        // The session copy is replaced by one loaded through db so the node refers to a
        // database-attached user. If userClass cannot be loaded, the session copy is kept.
        IUser user = (IUser) session.getAttribute("user");
        if (user != null && user.getId() != null) {
            //retrieve full user details
            try {
                user = (IUser) db.load(Class.forName(userClass), user.getId());
            } catch (ClassNotFoundException cnfe) {
            	log.debug("", cnfe);
            }
        }

        // A null id marks a node that has not been stored yet. Only new nodes get creator,
        // creation date and class name; existing ones get only modifier fields.
        if (node.getId() == null) {
            node.setCreatedBy(user);
            node.setCreatedDate(new Date());
            node.setClassName( node.getClass().getName() );
        } else {
            node.setModifiedBy(user);
            node.setModifiedDate(new Date());
        }
    }

    public static List<Node> getParents(Node node, Database db)
    throws PersistenceException {
        log.debug("getParents( " + node + ", db, com.garlemex.servlets.model.Node )");
        ArrayList<Node> output = new ArrayList<Node>();
        // A null node or db gives an empty list instead of a query.
        if (node == null || db == null) return output;
        log.debug("    passed null checks");

        // Finds every node whose children collection contains the given id; the id is bound as $1
        // rather than written into the query text.
        OQLQuery oql = db.getOQLQuery(" SELECT n FROM " + Node.class.getName() + " n "
        + " WHERE n.children.id = $1 ");

        //set oql variables
        oql.bind(node.getId());

        //execute query
        QueryResults results = oql.execute();

        Node parent;
        while (results.hasMore()) {
            parent = (Node)results.next();
            log.debug("    parent: " + parent);
            output.add(parent);
        }
        return output;
    }

    public static List<Node> getParents(Node node, Database db, Class type)
    throws PersistenceException {
        // The logging here calls type.getName() before the null check below, so a null type fails
        // at this line.
        log.debug("getParents( " + node + ", db, " + type.getName() + " )");
        ArrayList<Node> output = new ArrayList<Node>();
        if (node == null || db == null || type == null) return output;
        log.debug("    passed null checks");

        // Same as the previous overload, but limited to the given type. Each result must still be
        // castable to Node.
        OQLQuery oql = db.getOQLQuery(" SELECT n FROM " + type.getName() + " n "
        + " WHERE n.children.id = $1 ");

        //set oql variables
        oql.bind(node.getId());

        //execute query
        QueryResults results = oql.execute();

        Node parent;
        while (results.hasMore()) {
            parent = (Node)results.next();
            log.debug("    parent: " + parent);
            output.add(parent);
        }
        return output;
    }

    public void createRelationship(Integer parentId, Integer childId) {
        log.debug("createRelationship: parentId: " + parentId + " - childId: " + childId);

        //add a node-node xref record
        DataSourceBean dataBean = new DataSourceBean(application.getInitParameter("database"));
        // The ids are written directly into the SQL text; a null id becomes the literal null.
        dataBean.setQuery("INSERT INTO node_node_xref (parent_id, child_id) VALUES (" + parentId + ", " + childId + ")");
        dataBean.executeQuery();

    }

    public void removeRelationship(Integer parentId, Integer childId) {
        //remove the node-node xref record
        DataSourceBean dataBean = new DataSourceBean(application.getInitParameter("database"));
        dataBean.setQuery("DELETE FROM node_node_xref WHERE parent_id = " + parentId + " AND child_id = " + childId);
        dataBean.executeQuery();
        
        return;
    }

    
    public Database getJDODatabase() throws DatabaseNotFoundException, PersistenceException {
        return jdo.getDatabase();
    }

    public static void closeJDODatabase(Database db) {
        try {
            log.debug("Closing JDO Database");
            // Any open transaction is rolled back before closing, so uncommitted changes are
            // discarded.
            if (db != null && db.isActive()) {
            	log.debug("   -Rollback");
            	db.rollback();
            } 
            // Close is skipped if the database was already closed; any exception is only logged,
            // never rethrown.
            if (db != null && !db.isClosed()) {
            	log.debug("   -Close");
            	db.close();
            }
            // This only clears the local parameter; the caller's reference is unaffected.
            db = null;
        } catch (Exception fe) {
        	log.debug("", fe);
        }
    }

    public static void marshal(Object obj, String name, HttpServletRequest request, Mapping mapping)
    throws IOException, MappingException, MarshalException, ValidationException {

        // A null object produces no request attribute at all.
        if (obj == null) return;

        //marshal modules
        StringWriter writer = new StringWriter();
        Marshaller m = new Marshaller(writer);
        m.setMapping(mapping);
        m.setRootElement(name);
        // The root element name matches the request attribute name used below.
        m.marshal(obj);

        //store XML in request to be displayed
        request.setAttribute(name, writer.toString());
    }

    public static void marshal(Object obj, HttpServletResponse response, Mapping mapping)
    throws IOException, MappingException, XMLException {

        // For a null object nothing is written and the content type is not set.
        if (obj == null) return;

        //set the content type header to text/xml
        response.setContentType("text/xml");

        //marshal object
        PrintWriter writer = response.getWriter();
        Marshaller m = new Marshaller(writer);
        m.setMapping(mapping);
        m.marshal(obj);

        writer.flush();
        // Closing the writer ends the response body, so nothing else can be written after this
        // call.
        writer.close();
    }

    public static String marshal(Object obj, Mapping mapping)
    throws IOException, MappingException, XMLException {

        // A null object yields "" rather than an empty XML document.
        if (obj == null) return "";

        //marshal obj
        StringWriter writer = new StringWriter();
        Marshaller m = new Marshaller(writer);
        m.setMapping(mapping);
        m.marshal(obj);

        return (writer.toString());
    }

    public String marshal(Object obj)
    throws IOException, MappingException, XMLException {

        if (obj == null) return "";

        //marshal obj
        StringWriter writer = new StringWriter();
        Marshaller m = new Marshaller(writer);
        // Uses the mapping this servlet loaded in init, unlike the static overloads, which take it
        // as a parameter.
        m.setMapping(mapping);
        m.marshal(obj);

        return (writer.toString());
    }

    public static Object unmarshal(String xml, Class targetClass) throws MappingException, XMLException {
        Reader reader = new StringReader(xml);
        // Without a mapping, Castor's default introspection decides how elements map to fields.
        Object output = Unmarshaller.unmarshal(targetClass, reader);

        return output;
    }

    public static Object unmarshal(String xml, Class targetClass, Mapping mapping)
    throws MappingException, XMLException {
        Reader reader = new StringReader(xml);
        Unmarshaller unmarshaller = new Unmarshaller(targetClass);
        unmarshaller.setMapping(mapping);
        Object output = unmarshaller.unmarshal(reader);

        return output;
    }

    public String transformXml(String xmlString, String stylesheetLocation) {
        StringWriter out = new StringWriter();
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // The stylesheet is resolved through the servlet context, so stylesheetLocation is a
            // context path beginning with "/".
            Source xslSource = new StreamSource(application.getResource(stylesheetLocation).toString());

            log.debug("xslSource: " + xslSource);
            Transformer transformer = tFactory.newTransformer(xslSource);

            //Transform string
            transformer.transform(new StreamSource(new StringReader(xmlString)),
            new StreamResult(out));

            return out.toString();
        } catch (Exception e) {
        	log.debug("", e);
            return "";
        } finally {
            closeStream(out);
        }
    }
    
    public static String formatHTML(String input) {
    	if (Utils.isEmpty(input)) return "";
    	
    	// Create a Matcher for the input String.
    	Matcher matcher = LINK_PATTERN.matcher(escapeHtml(input));
    	String output = matcher.replaceAll("<A HREF=\"$0\">$0</A>");
    	
    	// convert linebreaks to <BR> tags
    	output = StringUtils.replace(output, "\r\n", "<BR>");
    	output = StringUtils.replace(output, "\n", "<BR>");
    	output = StringUtils.replace(output, "\r", "<BR>");
    	
    	return output;
    }

    private static String escapeHtml(String input) {
        // The extra 16 characters leave room for a few entity expansions before the builder has to
        // grow.
        StringBuilder sb = new StringBuilder(input.length() + 16);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String encrypt(String clearText, Cipher ecipher) throws UnsupportedEncodingException, GeneralSecurityException {
    	// Encryption and decryption both use UTF-8, so text round-trips only when the two ciphers
    	// are set up with matching keys and modes.
    	byte[] utf8 = clearText.getBytes("UTF8");
    	byte[] enc = ecipher.doFinal(utf8);
    	String cypherText = Base64.encodeToString(enc);
    	return cypherText;
    }

    public static String decrypt(String cipherText, Cipher dcipher) throws UnsupportedEncodingException, GeneralSecurityException  {
    	// The cipher text is read as Base64, the form produced by encrypt.
    	byte[] dec = Base64.decodeToBytes(cipherText, "UTF8");
    	
    	// Decrypt
    	byte[] utf8 = dcipher.doFinal(dec);
    	
    	// Decode using utf-8
    	String clearText = new String(utf8, "UTF8");
    	
    	return clearText;
    }

    public static void closeStream(Closeable s) {
        try {
            if (s != null) s.close();
            // Clearing the parameter has no effect on the caller's reference. IO errors on close
            // are logged and swallowed.
            s = null;
        } catch (IOException ioe) {
        	log.debug("", ioe);
        }
    }
    
    public static String getServerName(HttpServletRequest request) {
        StringBuffer url = request.getRequestURL();
        return url.substring(0,url.indexOf("/", url.indexOf("//") + 2));
    }
    
    //SSL methods
    private boolean isSecure(HttpServletRequest request) {
    	log.debug("BaseServlet.isSecure() called...");
        if (request.isSecure()) {
            log.debug("Connection secure according to ServletRequest");
            return true;
        }
        boolean secure = false;
        // The forwarded-header check is used only when a header name is configured. Without one,
        // only request.isSecure() decides.
        if (!Utils.isEmpty(httpsHeaderName)) {
            String headerValue = request.getHeader(httpsHeaderName);
            log.debug("headerValue      = " + headerValue);
            log.debug("httpsHeaderValue = " + httpsHeaderValue);
            if (!Utils.isEmpty(headerValue)) {
                log.debug("EQUAL: " + headerValue.contains(httpsHeaderValue));
                // The header value only has to contain the configured value somewhere, not equal
                // it. If the configured value is "on", a header of "on" or "https-on" both count
                // as secure.
                secure = headerValue.contains(httpsHeaderValue);
            }
        }
        log.debug("Connection secure = " + secure);
        return secure;
    }
    
    protected void forceSecure(HttpServletRequest request, HttpServletResponse response) throws AppException, SecureException {
        
        if (!isSecure(request)) {

			// Setup variables for redirection
            String vQueryString = request.getQueryString();
            String vServer = request.getServerName();
			// For a forwarded request this attribute holds the URI the client originally asked
			// for, so the redirect points there and not at the forward target.
			String vPageUrl = (String) request.getAttribute("javax.servlet.forward.request_uri");
			if (Utils.isEmpty(vPageUrl)) {
				vPageUrl = request.getRequestURI();
			}
            StringBuffer vRedirect = new StringBuffer("");
            
            vRedirect.append("https://");
            
            if (httpsPort != null && httpsPort.trim().length() != 0 && !httpsPort.equals(STD_HTTPS_PORT)) {
                vRedirect.append(vServer + ":" + httpsPort + vPageUrl);
            } else {
                vRedirect.append(vServer + vPageUrl);
            }
            if (vQueryString != null) {
                vRedirect.append("?");
                vRedirect.append(vQueryString);
            }
            log.debug("attempting to redirect to: " + vRedirect.toString());
            try {
                response.sendRedirect(vRedirect.toString());

                // This is thrown after the redirect has been sent, so callers stop handling the
                // request instead of writing to a committed response.
                throw new SecureException(MSG_REDIRECTED_SECURE);

            } catch (IOException ioe) {
                log.error("", ioe);

                // Reached only when sendRedirect fails; the caller then gets an AppException
                // instead of SecureException.
                throw new AppException(MSG_UNABLE_TO_SECURE);
            }
        }
        
    }
    
    protected void forceNonSecure(HttpServletRequest request, HttpServletResponse response) throws AppException, SecureException {
        
        if (isSecure(request)) {

			// Setup variables for redirection
            String vQueryString = request.getQueryString();
            String vServer = request.getServerName();
			String vPageUrl = (String) request.getAttribute("javax.servlet.forward.request_uri");
			if (Utils.isEmpty(vPageUrl)) {
				vPageUrl = request.getRequestURI();
			}
            StringBuffer vRedirect = new StringBuffer("");
            
            vRedirect.append("http://");
            
            // The port is written only when it differs from 80, mirroring forceSecure.
            if (httpPort != null && httpPort.trim().length() != 0 && !httpPort.equals(STD_HTTP_PORT)) {
                vRedirect.append(vServer + ":" + httpPort + vPageUrl);
            } else {
                vRedirect.append(vServer + vPageUrl);
            }
            if (vQueryString != null) {
                vRedirect.append("?");
                vRedirect.append(vQueryString);
            }
            log.debug("attempting to redirect to: " + vRedirect.toString());
            try {
                response.sendRedirect(vRedirect.toString());

                // This signals the caller that the redirect to plain http has been sent and the
                // request should not be processed further.
                throw new SecureException(MSG_REDIRECTED_SECURE);

            } catch (IOException ioe) {
                log.error("", ioe);

                throw new AppException(MSG_UNABLE_TO_SECURE);
            }
        }
        
    }
    
    /**
     * Verifies that the user is logged in.  If the user is not logged
     * in, then throw LoginException.
     * 
     */
    protected IUser checkLogin(HttpSession session) throws LoginException {
        IUser user = (IUser)session.getAttribute("user");
        // A session user counts only if it is marked authenticated. A user object that is present
        // but not authenticated is rejected like a missing one.
        if (user != null && user.isAuthenticated()) return user;
        
        // not logged in
        log.debug("NOT LOGGED IN! USER: " + user);
        throw new LoginException("");
   }
    
    /**
     * Verifies that the user is logged in.  If the user is not logged
     * in, then throw LoginException.
     * 
     */
    protected IUser checkLogin(HttpServletRequest request) throws LoginException {
        HttpSession session = request.getSession();
        return checkLogin( session );
   }
    
    /**
     * Verifies that the user is logged in.  If the user is not logged
     * in, then store the provided nextPage and throw LoginException.
     * 
     */
    protected IUser checkLogin(HttpServletRequest request, String nextPage) throws LoginException {
        HttpSession session = request.getSession();
        IUser user = (IUser)session.getAttribute("user");
        if (user != null && user.isAuthenticated()) return user;
        
        // not logged in
        log.debug("NOT LOGGED IN!");
        // The target page is stored on the request so the login view can send the user on after
        // login.
        request.setAttribute("nextPage", nextPage);
        
        throw new LoginException("");
    }
    
    /**
     * Verifies that the user is logged in and has
     * the specified permission. If not, throws a LoginException
     * or AccessException
     * 
     */
    protected IUser checkPermission(HttpSession session, String permission) throws LoginException, AccessException {
        
        //check if user is logged in
        IUser user = checkLogin(session);
        
        //check if user has permission
        if (!user.isInGroup(permission)) {
            log.debug("ACCESS DENIED");
            //access denied
            throw new AccessException("");
        } else {
            return user;
        }
    }
    
    /**
     * Verifies that the user is logged in and has at least one of
     * the specified permissions. If not, throws a LoginException
     * or AccessException
     * 
     */
    protected IUser checkPermission(HttpSession session, String[] permissions) throws LoginException, AccessException {
        
        //check if user is logged in
        IUser user = checkLogin(session);
        
        //check if user has permission
        for (int i=0; i<permissions.length; i++) {
            // An empty permissions array grants nothing and always ends in AccessException.
            if (user.isInGroup(permissions[i])) {
                //bingo
                return user;
            }
        }
        
        log.debug("ACCESS DENIED");
        //access denied
        throw new AccessException("");
    }
    
    /**
     * Verifies that the user is logged in and has
     * the specified permission. If not, throws a LoginException
     * or AccessException
     * 
     */
    protected IUser checkPermission(HttpServletRequest request, String permission) throws LoginException, AccessException {
        
        //check if user is logged in
        IUser user = checkLogin(request);
        
        //check if user has permission
        if (!user.isInGroup(permission)) {
            log.debug("ACCESS DENIED");
            //access denied
            throw new AccessException("");
        } else {
            return user;
        }
    }
    
    /**
     * Verifies that the user is logged in and has at least one of
     * the specified permissions. If not, throws a LoginException
     * or AccessException
     * 
     */
    protected IUser checkPermission(HttpServletRequest request, String[] permissions) throws LoginException, AccessException {
        
        //check if user is logged in
        IUser user = checkLogin(request);
        
        //check if user has permission
        for (int i=0; i<permissions.length; i++) {
            if (user.isInGroup(permissions[i])) {
                //bingo
                return user;
            }
        }
        
        log.debug("ACCESS DENIED");
        //access denied
        throw new AccessException("");
    }
    
    /**
     * This method allows subclasses to validate their custom
     * required fields. If any required field is missing, the method
     * throws an AppException.
     * 
     * @param requiredFields
     * @throws AppException
     */
    public static void checkRequired(String[] requiredFields) throws AppException {
        // The array must be non-empty, and each value is checked by the Object[] overload.
        if (Utils.isEmpty( requiredFields )) throw new AppException(MSG_MISSING_REQUIRED);
        checkRequired( (Object[]) requiredFields );
    }
    public static void checkRequired(String requiredField) throws AppException {
        if ( Utils.isEmpty(requiredField) ) throw new AppException(MSG_MISSING_REQUIRED);
    }
    public static void checkRequired(List requiredFields) throws AppException {
        if ( requiredFields == null || requiredFields.size() < 1 ) throw new AppException(MSG_MISSING_REQUIRED);
        
        for (Iterator i = requiredFields.iterator(); i.hasNext(); ) {
        	// Each element goes to the Object overload, which rejects null, empty strings and
        	// empty collections.
        	checkRequired( i.next() );
        }
    }
    
    //this method takes an array of objects instead of strings,
    // and evaluates each object as either a null string, null object
    // or empty collection
    public static void checkRequired(Object[] requiredFields) throws AppException {
        for (int i=0,l=requiredFields.length; i<l; i++) {
            Object field = requiredFields[i];
            
            // A field counts as missing if it is null, an empty string by Utils.isEmpty, or an
            // empty Collection. Other types always pass.
            if (field == null
            || (field instanceof String && Utils.isEmpty((String) field))
            || (field instanceof Collection && ((Collection)field).size() == 0) ) {
                // The index logged is zero-based within the array passed in.
                log.debug("ERROR: Missing required item #" + i);
                throw new AppException(MSG_MISSING_REQUIRED);
            }
        }
    }
    public static void checkRequired(Object requiredField) throws AppException {
        // Wrapping the value in an array reuses the element checks of the array overload.
        Object[] required = { requiredField };
        checkRequired( required );
    }
    
    /**
     * This method allows subclasses to validate their custom
     * required fields. If any required field is missing, the method
     * throws an AppException and sets an attribute for each missing
     * field. The name of each attribute is the name of the field parameter,
     * with "error_" prepended and "_error" appended to it.
     * So, for instance, the following JSP code:
     *
     * 		<c:if test="${error_title_error == true}">
     * 			<font color="red">The Title is a required field</font>
     * 
     * will cause the message to display if the title field was not entered.
     * 
     * @param requiredFieldName
     * @param request
     * @throws AppException
     */
    public static void checkRequired(String requiredFieldName, HttpServletRequest request) throws AppException {
        String[] required = { requiredFieldName };
        checkRequired(required, request);
    }
    public static void checkRequired(String[] requiredFieldNames, HttpServletRequest request) throws AppException {
        
        boolean isMissing = false;
        //for every required field name
        for (int i=0,l=requiredFieldNames.length; i<l; i++) {
            String fieldName = requiredFieldNames[i];
            if (Utils.isEmpty(request.getParameter(fieldName))) {
                //missing required field
                isMissing = true;
                // For the field "title", this sets the attribute "error_title_error" to "true".
                request.setAttribute("error_" + fieldName + "_error", "true");
                log.debug("Missing required field: " + fieldName);
            }
        }
        
        if (isMissing) throw new AppException(MSG_MISSING_REQUIRED);
    }
    
    public static void checkRequired(List<String> requiredFieldNames, HttpServletRequest request) throws AppException {
        
        boolean isMissing = false;
        
        //for every required field name
        String fieldName;
        for (Iterator i=requiredFieldNames.iterator(); i.hasNext(); ) {
            fieldName = (String) i.next();
            if (Utils.isEmpty(request.getParameter(fieldName))) {
                //missing required field
                isMissing = true;
                // Same rule as the array version, but without the per-field debug log.
                request.setAttribute("error_" + fieldName + "_error", "true");
            }
        }
        
        if (isMissing) throw new AppException(MSG_MISSING_REQUIRED);
    }

    public static void checkValidIntegers(String ints) throws AppException {
	    String[] required = { ints };
	    checkValidIntegers( required );
	}
	public static void checkValidIntegers(String[] ints) throws AppException {
	    try {
	        for (int i=0,l=ints.length; i<l; i++) {
	            // The whole array fails on the first non-integer. A null element also counts as
	            // invalid.
	            Integer.parseInt(ints[i]);
	        }
	    } catch (NumberFormatException nfe) {
	        throw new AppException(MSG_INVALID_INTEGER);
	    }
	}
	
	public static String checkLength(String name, HttpServletRequest request, int maxLength) throws AppException {
		
		//find the field
		String input = request.getParameter(name);
		// A missing or empty parameter returns "" without checking the length. Trimming happens
		// afterwards, so the limit applies to the trimmed text.
		if (Utils.isEmpty(input)) return "";
		
		//trim it and check if it's still too long
        input = StringUtils.trim(input);
        // With maxLength 5, the input "  abcdef " trims to 6 characters and is rejected.
        if (input.length() > maxLength) {
            request.setAttribute("error_" + name + "_error", "true");
            throw new AppException(MSG_STRING_LENGTH_ERROR + maxLength + ".");
        }
        
        return input;
	}
	
	public static Integer convertInteger(String input) throws AppException {
	    // Commas are removed anywhere in the string, so "1,234" parses as 1234 and "1,2,3" as 123.
	    input = StringUtils.replace(input, ",", "");
	    input = StringUtils.trim( input );
        try {
            // Anything Integer cannot parse, including null, empty or out-of-range input, becomes
            // MSG_INVALID_INTEGER.
            return new Integer(input);
        } catch (Exception e) {
            throw new AppException(MSG_INVALID_INTEGER);
        }
	}
	
	public static Integer convertInteger(String input, boolean allowNulls) throws AppException {
	    // When allowNulls is false, an empty input is still parsed and so fails with
	    // MSG_INVALID_INTEGER.
	    if (allowNulls && Utils.isEmpty(input)) return null;
	    return convertInteger(input);
	}
	
	public static Integer convertInteger(String name, HttpServletRequest request) throws AppException {
	    // This overload always allows nulls, so a missing parameter gives null rather than an
	    // error.
	    return convertInteger(name, request, true);
	}
	    
	public static Integer convertInteger(String name, HttpServletRequest request, boolean allowNulls) throws AppException {
		
		//find the field
		String input = request.getParameter(name);
		if (allowNulls && Utils.isEmpty(input)) return null;
		
		input = StringUtils.replace(input, ",", "");
		input = StringUtils.trim( input );
        try {
            return new Integer(input);
        } catch (Exception e) {
            // Marks the field so the page can highlight it, following the error_<name>_error
            // naming rule.
            request.setAttribute("error_" + name + "_error", "true");
            throw new AppException(MSG_INVALID_INTEGER);
        }
	}
	
	//overloaded method that accepts collections
	public static List convertInteger(List input) throws AppException {
	    List output = null;
	    try {
	        // The result uses the same List class as the input where that class has a public
	        // no-argument constructor; otherwise it falls back to ArrayList.
	        output = (List)input.getClass().newInstance();
	    } catch (Exception e) {
	    	log.debug("", e);
	        output = new ArrayList();
	    }
	    
	    for (Iterator i = input.iterator(); i.hasNext();) {
	        // Each element must be a String. One bad element aborts the whole conversion with
	        // MSG_INVALID_INTEGER.
	        output.add( convertInteger((String) i.next()) );
	    }
	    
	    return output;
	}
	
	/* ========= FLOAT CONVERSION ========= */
	
	public static Float convertFloat(String input) throws AppException {
	    // Commas are stripped here the same way as for integers, so "1,234.5" gives 1234.5.
	    input = StringUtils.replace(input, ",", "");
	    input = StringUtils.trim( input );
        try {
            return new Float(input);
        } catch (Exception e) {
            throw new AppException(MSG_INVALID_FLOAT);
        }
	}
	
	/**
	 * Retrieves and converts the parameter with the provided name from the request.
	 * This implementation returns null if the parameter is null or empty
	 * 
	 * @param name
	 * @param request
	 * @return
	 * @throws AppException
	 */
	public static Float convertFloat(String name, HttpServletRequest request) throws AppException {
		
		//find the field
		String input = request.getParameter(name);
		// Unlike the other request converters, this one has no allowNulls flag; an empty parameter
		// always yields null.
		if (Utils.isEmpty(input)) return null;
		
		input = StringUtils.replace(input, ",", "");
		input = StringUtils.trim( input );
        try {
            return new Float(input);
        } catch (Exception e) {
            request.setAttribute("error_" + name + "_error", "true");
            throw new AppException(MSG_INVALID_FLOAT);
        }
	}
	
	public static Float convertFloat(String input, boolean allowNulls) throws AppException {
	    if (allowNulls && Utils.isEmpty(input)) return null;
	    return convertFloat(input);
	}

    /* ========= DATE CONVERSION ========= */
	
	/* this method returns null for null strings. It also
	 * ensures that the date string is exactly 10 characters in length
	 * (representing the date specified as MM/DD/YYYY)
	 * before attempting to parse the date string using the
	 * CALENDAR_FORMAT.
	 */
	public static Date convertDate(String input, boolean allowNulls) throws AppException {
	    if (allowNulls && Utils.isEmpty(input)) return null;
	    
	    // Only the full MM/dd/yyyy form gets through. "01/02/2020" is accepted, but "1/2/2020" is
	    // rejected before parsing. A null input with allowNulls false fails here with a
	    // NullPointerException, not an AppException.
	    if (input.length() != 10) {
	        throw new AppException(MSG_INVALID_DATE); 
	    }
	    
	    try {
            synchronized (CALENDAR_FORMAT) {
                return CALENDAR_FORMAT.parse(input);
            }
        } catch (ParseException fe) {
        	log.debug("Error parsing date: " + input);
            throw new AppException(MSG_INVALID_DATE);
        }
	}
	
	/**
	 * Retrieves and converts the parameter with the provided name from the request.
	 * This implementation ensures that the date string is exactly 10 characters in length
	 * (representing the date specified as MM/DD/YYYY)
	 * before attempting to parse the date string using the
	 * CALENDAR_FORMAT.
	 * 
	 * @param name
	 * @param request
	 * @return
	 * @throws AppException
	 */
	public static Date convertDate(String name, HttpServletRequest request) throws AppException {
		
		//find the field; the same 10-character rule applies, and an empty parameter always
		//returns null
		return convertDate(request.getParameter(name), true);
	}
	
	public static Date convertDate(String input) throws AppException {
	    return convertDate(input, true);
	}
	
	public static Boolean convertBoolean(String input) throws AppException {
	    // This never throws. Only "true", in any letter case, gives TRUE; null and anything else
	    // give FALSE.
	    return Boolean.valueOf(input);
	}
	
	public static void checkValidEmail(String toCheck)
        throws AppException {

        if (!EmailUtils.isValidAddress(toCheck)) {
            // The invalid address is appended to the message the user sees.
            throw new AppException(MSG_INVALID_EMAIL + toCheck);
        }
    }

    /**
     * Checks a comma or space separated list of emails for validity. Throws an
     * exception with the first invalid email encountered.
     *
     * @param toCheck
     * @throws AppException
     */
    public static void checkValidEmailList(String toCheck)
        throws AppException {

        // Addresses may be split by any mix of spaces, tabs, line breaks and commas. An empty or
        // all-separator string contains no tokens, so it passes.
        StringTokenizer st = new StringTokenizer(toCheck, " \t\n\f\r,");
        while (st.hasMoreTokens()) {
            checkValidEmail(st.nextToken());
        }
    }
	
	public static String checkValidEmail(String name, HttpServletRequest request)
		throws AppException {
	    //get email str from request
	    String toCheck = request.getParameter(name);
	    
	    // The invalid value is echoed in the error message; a missing parameter reaches
	    // isValidAddress as null.
	    if (!EmailUtils.isValidAddress(toCheck)) {
			request.setAttribute("error_" + name + "_error", "true");
	        throw new AppException(MSG_INVALID_EMAIL + toCheck);
	    }
	    
	    return toCheck;
	}
	
    /* *********************************************************
    * **************        REQUEST UTILS        **************
    * ********************************************************* */	
	
    /**
     * Returns a List of parameters of the current request
     * that start with the prefix specified in matchString.
     * If trim is set to true, then it removes
     * matchString from the beginning of each parameter name.
     */
    public static List<String> getParametersByName(ServletRequest request, String matchString) {
        return getParametersByName(request,matchString, true);
    }

    public static List<String> getParametersByName(ServletRequest request, String matchString,
        boolean trim) {
        Enumeration e = request.getParameterNames();
        ArrayList<String> namedParameters = new ArrayList<String>(10);

        String parameterName = null;
        while (e.hasMoreElements()) {
            parameterName = (String) e.nextElement();
            // With the prefix "item_" and trim on, "item_12" gives "12"; with trim off, it gives
            // "item_12".
            if (parameterName.startsWith(matchString)) {
                if (trim) {
                    parameterName = parameterName.substring(matchString.length());
                }
                namedParameters.add(parameterName);
            }
        }

        return namedParameters;
    }

    /**
     * Convenience method to get a cookie from the specified request
     *
     * @param request
     * @param name
     * @return the cookie specified, null if it couldn't be found.
     */
    public static Cookie getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        // A request with no cookies, or a null or empty name, gives null.
        if (cookies == null || Utils.isEmpty(name)) {
            return null;
        }

        Cookie cookie;
        for (int i = 0; i < cookies.length; i++) {
            cookie = cookies[i];
            // Only the first cookie with a matching name is returned; later ones are ignored.
            if (cookie.getName().equals(name)) {
                return cookie;
            }
        }
        return null;
    }

    
    /**
     * Downloads an external URL. Utility method for including external content pages.
     * 
     * @param url
     * @return
     */
    public static String loadUrl(URL url) {
        InputStream is = null;
        
        String output = "";
        OutputStream out = new ByteArrayOutputStream(1000);
        try {
            //get connection object
            URLConnection connection = url.openConnection();
            // Only HTTP and HTTPS connections are read; any other scheme returns "".
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.connect();

                //get response
                int response = httpConnection.getResponseCode();
                log.debug("BaseServlet.loadUrl() Response: " + response);

                is = httpConnection.getInputStream();

                byte[] buffer = new byte[256];
                int k = 0;
                while ((k = is.read(buffer)) != -1) {
                    out.write(buffer, 0, k);
                }

                // The bytes are decoded with the platform default charset.
                output = out.toString();
            } else {
                log.debug("CONNECTION NOT HTTP: " + connection);
            }
            
        } catch (IOException e) {
        	log.debug("", e);
            // Output is still "" here, because it is assigned only after a complete read.
            return output;
        } finally {
            closeStream(is);
            closeStream(out);
        }

        return output;
    }
    
    public static String loadUrl(String urlString) {

        try {
            URL url = new URL(urlString);
            return loadUrl(url);
        } catch (MalformedURLException e) {
        	log.debug("", e);
            // A malformed URL string is logged and gives "" rather than an exception.
            return "";
        }
    }
    
    public static String postUrl(String urlString, Map<String,String> params)  {
        try {
            URL url = new URL(urlString);
            return postUrl(url, params);
        } catch (MalformedURLException e) {
        	log.debug("", e);
            return "";
        }
    }
    
    public static String postUrl(URL url, Map<String,String> params)  {
        if (url == null) return "";
        
        DataOutputStream printout = null;
        BufferedReader input = null;
        try {
            // construct the http post request
            URLConnection urlConn = url.openConnection();
            
            // we want to do input and output.
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
                
            // no caching, we want the real thing.
            urlConn.setUseCaches(false);
            
            // specify that we are sending an x-www-form-urlencoded
            // MIME type.
            urlConn.setRequestProperty("Content-Type",
                                       "application/x-www-form-urlencoded");
            
            // send the POST out.
            printout = new DataOutputStream(urlConn.getOutputStream());

            if (params != null) {
            
                //add parameters to request
                String param;
                String value;
                StringBuffer content;
                for (Iterator i=params.keySet().iterator(); i.hasNext(); ) {
            
                    param = (String)i.next();
                    value = params.get(param);
                    content = new StringBuffer(512);
                    content.append(param)
                        .append("=")
                        .append(URLEncoder.encode(value, "UTF-8"));
                    // The '&' separator is added only between pairs, so the body has no trailing
                    // separator. For example, {a=1, b=x y} gives "a=1&b=x+y", in map iteration
                    // order.
                    if(i.hasNext()) content.append("&");
                    
                    printout.writeBytes(content.toString());
                }
            }
            printout.flush();
            
            //read response
            input = new BufferedReader(new
	                InputStreamReader(urlConn.getInputStream()));
            StringBuffer output = new StringBuffer(512);
        
            //output response
            String str;
            // readLine drops line breaks, so a multi-line response comes back joined into one
            // line.
            while (null != ((str = input.readLine()))) {
            	output.append(str);
            }
            
            return output.toString();
        } catch (Exception e) {
        	log.debug("", e);
        } finally {
            closeStream(printout);
            closeStream(input);
        }
        
        return "";
    }
    
    /**
     * Print all request attributes.
     * 
     * @param request
     */
    public static void outputRequestAttributes(HttpServletRequest request) {
        //using System.out.println to output to console window, as well
        System.out.println("REQUEST ATTRIBUTES: ");
        Enumeration e = request.getAttributeNames();
        String name;
        Object value;
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            value = request.getAttribute(name);

            // Attributes named content or password are left out of the printout.
            if (!"content".equals(name) && !"password".equals(name)) {
                System.out.println("    - " + name + " = " + value);
            }
        }
    }
    
    public static void outputRequestParameters(HttpServletRequest request) {
        //using System.out.println to output to console window, as well
        System.out.println("REQUEST PARAMETERS: ");
        Enumeration e = request.getParameterNames();
        String name;
        Object value;
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            value = request.getParameter(name);
            // Password fields (password, pass1, pass2) and content are left out of the printout.
            if (!"content".equals(name) && !"password".equals(name)
            	&& !"pass1".equals(name) && !"pass2".equals(name)) {
                System.out.println("    - " + name + " = " + value);
            }
        }
    }

    /**
     * Output all session attributes.
     * 
     * @param request
     */
    public static void outputSessionAttributes(HttpServletRequest request) {
        //using System.out.println to output to console window, as well
        System.out.println("SESSION ATTRIBUTES: ");
        // getSession creates a session if the request has none.
        HttpSession session = request.getSession();

        Enumeration e = session.getAttributeNames();
        String name;
        Object value;
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            value = session.getAttribute(name);

            // Only content is filtered here; every other session attribute is printed.
            if (!"content".equals(name)) {
                System.out.println("    - " + name + " = " + value);
            }
        }
    }
    
    public static void logRequestAttributes(HttpServletRequest request) {
        log.debug("REQUEST ATTRIBUTES: ");
        Enumeration e = request.getAttributeNames();
        String name;
        Object value;
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            value = request.getAttribute(name);

            if (!"content".equals(name) && !"password".equals(name)) {
                log.debug("    - " + name + " = " + value);
            }
        }
    }

    public static void logRequestParameters(HttpServletRequest request) {
        log.debug("REQUEST PARAMETERS: ");
        Enumeration e = request.getParameterNames();
        String name;
        Object value;
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            value = request.getParameter(name);
            if (!"content".equals(name) && !"password".equals(name)
            	&& !"pass1".equals(name) && !"pass2".equals(name)) {
                log.debug("    - " + name + " = " + value);
            }
        }
    }    
    
    public static void logRequestHeaders(HttpServletRequest request) {
        log.debug("REQUEST HEADERS: ");
        Enumeration e = request.getHeaderNames();
        String name;
        Object value;
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            value = request.getHeader(name);
            // Header names are matched exactly, so a header filter only applies when the case
            // matches.
            if (!"content".equals(name) && !"password".equals(name)) {
                log.debug("    - " + name + " = " + value);
            }
        }
    }    

    /**
     * Output all session attributes.
     * 
     * @param request
     */
    public static void logSessionAttributes(HttpServletRequest request) {
        log.debug("SESSION ATTRIBUTES: ");
        // Calling this creates a session if none exists yet.
        HttpSession session = request.getSession();

        Enumeration e = session.getAttributeNames();
        String name;
        Object value;
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            value = session.getAttribute(name);

            if (!"content".equals(name)) {
                log.debug("    - " + name + " = " + value);
            }
        }
    }
}
