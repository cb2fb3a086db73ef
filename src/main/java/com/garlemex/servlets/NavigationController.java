package com.garlemex.servlets;

import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.login.model.IUser;
import com.garlemex.servlets.model.Securable;
import com.garlemex.util.CollectionUtils;
import com.garlemex.util.Stopwatch;
import com.garlemex.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.exolab.castor.jdo.Database;
import org.exolab.castor.jdo.PersistenceException;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.XMLException;

/**
 * Maps a servlet path to a persistent type and loads one object by ID from path info shaped
 * "/<id>[/extension]".
 */
public class NavigationController extends BaseServlet {

    Logger log = Logger.getLogger(this.getClass());
    
    /**
     * All four maps are keyed by servlet path without its leading slash: class, default view,
     * request attribute name, session attribute name.
     */
    protected HashMap typeClasses = new HashMap();
    protected HashMap typeViews = new HashMap();
    protected HashMap typeNames = new HashMap();
    protected HashMap typeIdNames = new HashMap();

    /**
     * Registers each type named by an init parameter "<type>.class", with its "<type>.view",
     * "<type>.name" and "<type>.idName" parameters.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        for (Enumeration e = config.getInitParameterNames(); e.hasMoreElements(); ) {
            String param = (String) e.nextElement();
            if (!param.endsWith(".class")) continue;
            String type = param.substring(0, param.length() - ".class".length());
            try {
                typeClasses.put(type, Class.forName(config.getInitParameter(param)));
            } catch (ClassNotFoundException cnfe) {
                throw new ServletException(cnfe);
            }
            typeViews.put(type, config.getInitParameter(type + ".view"));
            typeNames.put(type, config.getInitParameter(type + ".name"));
            typeIdNames.put(type, config.getInitParameter(type + ".idName"));
        }
    }
    
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // With no path info the main view is shown.
        String nextPage = VIEW_MAIN;

        //get the PATH parameters
        String command = request.getPathInfo();
        log.debug("COMMAND: " + command);
        log.debug("URI: " + request.getRequestURI());
        log.debug("URL: " + request.getRequestURL());
        log.debug("SERVLET PATH: " + request.getServletPath());
        Stopwatch timer = new Stopwatch();
        timer.start();
        try {
            //execute the requested command
            if (!Utils.isEmpty(command)) {
                nextPage = dispatchCommand(request, response);
            }
        } catch (AccessException ae) {
            log.debug("", ae);
            nextPage = VIEW_ACCESS_DENIED;
        } catch (LoginException le) {
            nextPage = VIEW_LOGIN;
        }

        timer.stop();
        log.debug("Command complete in: " + timer.getElapsedTime());

        //forward to the JSP using the MVC pattern
        log.debug("NavigationController FORWARDING TO: " + nextPage);
        // "NONE" means the response was already written as XML, so no forward takes place.
        if (!VIEW_NONE.equals(nextPage)) {
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextPage);
            dispatcher.forward(request, response);
        }
    }

    protected String dispatchCommand(HttpServletRequest request, HttpServletResponse response) throws LoginException, AccessException {
        String nextPage = VIEW_MAIN;

        Database db = null;
        try {

            String command = request.getPathInfo();
            // Path info from the servlet API begins with "/", which is stripped here.
            command = command.substring(1); //ignore initial slash
            // Limit 2 keeps the extension whole, e.g. "/42/xml/list.xsl" gives ID "42" and
            // extension "/xml/list.xsl".
            String[] split = command.split("/", 2);

            //get the object's ID
            Integer objectId = convertInteger(split[0]);
            log.debug("ID: " + objectId);

            //next get the object's extension
            String ext = split.length > 1 ? "/" + split[1] : "";
            // The extension can become the forward target, so it is checked before anything is
            // loaded.
            if (!isForwardablePath(ext)) {
                throw new AccessException();
            }
            
            // get the object type from servlet name
            String type = request.getServletPath();
            // "/project" becomes "project", the key into the type maps.
            type = type.substring(1); // remove preceeding slash
            log.debug("TYPE: " + type);
            
            //get the name of the BEAN for this object
            String typeName = (String) typeNames.get(type);
            log.debug("NAME: " + typeName);
            
            //get the object's class
            Class objectClass = (Class) typeClasses.get(type);
            log.debug("CLASS: " + objectClass);
            
            // first check to see if this object is in the request
            Object obj = request.getAttribute(typeName);
            log.debug("REQUEST OBJ: " + obj);
            
            // if object is not in the request, then load it from the database
            if ((obj == null) || (!objectClass.isInstance(obj))) {
                log.debug("   Loading from database...");
                db = getJDODatabase();
                db.begin();
                // Read-only load inside a transaction that is rolled back, since nothing is
                // written. The finally block closes the database.
                obj = db.load(objectClass, objectId, Database.ReadOnly);
                log.debug("DB OBJ: " + obj);
                db.rollback();
            }

            //check to see if the requester has access to the object
        	if (obj instanceof Securable) {
            	IUser user = checkLogin(request, request.getRequestURI());
            	if (!((Securable) obj).hasUser(user)) {
            		throw new AccessException();
            	}
        	}

            //store the object in the request
            request.setAttribute(typeName, obj);
            
            // also store the ID in the session
            String typeIdName = (String) typeIdNames.get(type);
            // Remembers the last ID of this type in the session when a session name is configured.
            if (!Utils.isEmpty(typeIdName)) {
                request.getSession().setAttribute(typeIdName, objectId);
            }

            // If the URL contains an extension it should be handled, either
            // through a view, or a request (/xml)
            if (!Utils.isEmpty(ext)) {
                ///xml request
                if (ext.startsWith("/xml")) {
                    nextPage = returnXml(obj, ext, response);
                } else {
                    //specific view
                    nextPage = ext;
                }

            } else {
                //try to get the default view for this type
                String typeView = (String) typeViews.get(type);
                if (!Utils.isEmpty(typeView)) {
                    nextPage = typeView;
                }
            }
        } catch (AppException ae) {
            // Returns the view chosen so far, normally VIEW_MAIN.
            log.debug("", ae);
            return nextPage;
        } catch (PersistenceException e) {
            log.debug("", e);
            return nextPage;
        } finally {
            closeJDODatabase(db);
        }
        return nextPage;
    }

    /**
     * Returns true if the path stays within the web application and does
     * not point into the WEB-INF or META-INF folders.
     */
    private static boolean isForwardablePath(String path) {
        // Examples: "/WEB-INF/a.jsp", "/./web-inf/a" and "/;x/META-INF/a" are rejected; "/a/../b"
        // is rejected for its ".."; "" is allowed.
        String first = null;
        // Backslashes count as separators, and ";..." path parameters are cut from each segment
        // before comparing.
        for (String segment : path.replace('\\', '/').split("/")) {
            int semi = segment.indexOf(';');
            if (semi >= 0) segment = segment.substring(0, semi);
            if (segment.length() == 0 || ".".equals(segment)) continue;
            // Any ".." is refused outright, even one that would stay inside the application.
            if ("..".equals(segment)) return false;
            if (first == null) first = segment;
        }
        return first == null || !("WEB-INF".equalsIgnoreCase(first) || "META-INF".equalsIgnoreCase(first));
    }

    /**
     * Marshals the supplied Object into XML and writes it to the response,
     * optionally transformed through the XSL stylesheet named in the extension.
     * @param obj object to commit to XML doc
     * @param ext the extension path, starting with /xml
     * @param response the response to write the XML to
     * @return "NONE" if the XML was written, otherwise the extension
     */
    protected String returnXml(Object obj, String ext, HttpServletResponse response) {
        String nextPage;
        log.debug("returnXml( " + obj + ", " + ext + ", response )");

        //get the xml command path
        String command = ext.substring(1); //skip the leading /
        String[] split = command.split("/", 2);
        log.debug("SPLIT: " + CollectionUtils.commaDelimit(split));
        if (split.length < 1) {
            return ext;
        }
        log.debug("1");

        //check for the xml command
        if (!"xml".equals(split[0])) {
            return ext;
        }
        log.debug("2");

        String xml;
        PrintWriter writer = null;
        try {
            Stopwatch timer = new Stopwatch();
            timer.start();
            // mapping is the inherited marshalling mapping.
            xml = marshal(obj, mapping);
            String output = "";

            timer.lap();
            log.debug("XML Marshalling complete in: " + timer.getLapTime());

            // turn off caching
            response.setHeader("Cache-Control", "no-store"); //HTTP 1.1
            response.setHeader("Pragma", "no-cache");        //HTTP 1.0
            response.setDateHeader("Expires", -1);           //Prevents caching at the proxy server

            //check to see if a stylesheet was specified
            if (split.length > 1 && !Utils.isEmpty(split[1]) && split[1].contains(".xsl")) {
                log.debug("stylesheet: " + split[1]);
                //send the XML through the specified stylesheet
                output = transformXml(xml, "/" + split[1]);

                // change content type to text
                response.setContentType("text/plain");

                timer.lap();
                log.debug("XSL Transformation complete in: " + timer.getLapTime());
            } else {
                //return the raw XML packet
                log.debug("returning raw XML");
                output = xml;
            }

            log.debug("OUTPUT: " + output);
            //write the data to the response stream
            writer = response.getWriter();
            writer.write(output);
            writer.flush();

            timer.stop();
            log.debug("returnXML complete in: " + timer.getElapsedTime());
            // Tells service() the response is complete and must not be forwarded.
            nextPage = VIEW_NONE;

        } catch (IOException ioe) {
            log.debug("", ioe);
            // On failure the extension is returned, so service() forwards to that "/xml..." path.
            nextPage = ext; //pass the XML request on
        } catch (MappingException me) {
            log.debug("", me);
            nextPage = ext;
        } catch (XMLException xe) {
            log.debug("", xe);
            nextPage = ext;
        } finally {
            closeStream(writer);
        }
        return nextPage;
    }
}
