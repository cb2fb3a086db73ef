/*
 * Runs a newsletter servlet that subscribes email addresses to topics, removes subscriptions
 * through a per-signup remove hash, and lets members of an admin group mail a newsletter to every
 * subscriber of a topic. The service method picks a handler from the "acton" parameter, or from
 * the presence of an "id" parameter. Each handler opens its own Castor JDO transaction, stores its
 * outcome message in the "error_message" request attribute and returns the view path to forward
 * to. Mail settings are read once in init into static fields, and sendNewsletter uses them for
 * every message.
 */
package com.garlemex.servlets.newsletter;

import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.login.model.Group;
import com.garlemex.login.model.User;
import com.garlemex.servlets.AppException;
import com.garlemex.servlets.BaseServlet;
import com.garlemex.servlets.SecureException;
import com.garlemex.servlets.newsletter.model.Newsletter;
import com.garlemex.servlets.newsletter.model.NewsletterTopic;
import com.garlemex.servlets.newsletter.model.Signup;
import com.garlemex.util.EmailUtils;
import com.garlemex.util.StringUtils;
import com.garlemex.util.UIDGenerator;
import com.garlemex.util.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.exolab.castor.jdo.Database;
import org.exolab.castor.jdo.OQLQuery;
import org.exolab.castor.jdo.PersistenceException;
import org.exolab.castor.jdo.QueryResults;

/** 
 * Handles newsletter signups, unsubscribes and newsletter sending
 */
public class NewsletterController extends BaseServlet {

	Logger log = Logger.getLogger(getClass());
	protected final static String VIEW_MAIN = "/form_signup.jsp";
	protected final static String VIEW_REMOVE = "/remove.jsp";
	protected final static String VIEW_FORM_SIGNUP = "/form_signup.jsp";
	protected final static String VIEW_FORM_NEWSLETTER = "/admin/newsletter.jsp";
    protected final static String MSG_SIGNUP_SUCCESS = "Signup form submitted successfully.";
    protected final static String MSG_REMOVE_SUCCESS = " has been unsubscribed.";
    protected final static String MSG_EMAIL_FAILED = "The attempt to signup has failed. Your request has not been submitted.";
    protected final static String MSG_REMOVE_ERROR  = "Error trying to unsubscribe. The URL you entered has expired.";
    protected static final String MSG_SIGNUP_DUPLICATE="This email address has already been subscribed to this topic.";
    protected static final String MSG_NEWSLETTER_SUCCESS = " newsletters were submitted successfully.";
	protected final static String ACCESS_ERROR = "You do not have permission to access this resource";
    
    /**
     * Members of this group are the only users allowed to send newsletters.
     */
    private static final String NEWSLETTER_GROUP = "NEWSLETTER_ADMIN";
    private static final Class SIGNUP_CLASS = Signup.class;
	private static final Class GROUP_CLASS = Group.class;
    /**
     * Set by init and shared by every instance, because the field is static; used as both the
     * sender name and the sender address.
     */
    private static String pAdminEmail = null;
	private static String mailhost = "localhost";
	private static String physicalAddress = "";

	public static final String NEWSLETTER_TOPICS = 
		" SELECT topic_id, topic_name " +
		"FROM newsletter_topic " +
		"ORDER BY sort_order ASC ";


	/**
	 * The LEFT JOIN keeps topics that have no signups, since COUNT(s.email) gives 0 for them. A
	 * topic with twelve signups is labelled "Sports (12 Subscribers)". MAX is applied because the
	 * query groups only by topic_id.
	 */
	public static final String NEWSLETTER_TOPICS_ADMIN = 
		" SELECT nt.topic_id, CONCAT(MAX(nt.topic_name), ' (', COUNT(s.email), ' Subscribers)') AS topic_name " +
		" FROM newsletter_topic nt LEFT JOIN signup s ON nt.topic_id = s.topic_id " +
		" GROUP BY nt.topic_id " +
		" ORDER BY MAX(nt.sort_order) ASC ";

	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		pAdminEmail = config.getInitParameter("adminEmail");
		// Fails servlet startup when adminEmail is missing, because without it no newsletter could
		// have a sender.
		if ( Utils.isEmpty(pAdminEmail) ) throw new ServletException("adminEmail config parameter is required for the NewsletterController");
		String pMailhost = config.getInitParameter("mailhost");
		// The mailhost falls back from the servlet's own init parameter to the application-level
		// parameter, and then to the "localhost" default when both are empty.
		if (Utils.isEmpty(pMailhost)) pMailhost = application.getInitParameter("mailhost");
		if (!Utils.isEmpty(pMailhost))   mailhost = pMailhost;
		physicalAddress = Utils.noNulls(config.getInitParameter("physicalAddress"));
		log.debug("CONFIG SETTINGS:   "+pAdminEmail+"|"+pMailhost+"|"+physicalAddress);
	}

	/**
	* Handles all incoming HTTP requests:
	* - gets the session
	* - gets the action parameter
	* - dispatches to signup, newsletter or remove handling
	*/
	public void service(HttpServletRequest request,  HttpServletResponse response)
	throws ServletException, IOException {
		// Creates the session if it does not exist yet, so later getSession() calls, such as the
		// user lookup in dispatchNewsletter, return a session rather than null.
		request.getSession(true);
		String action = request.getParameter("acton");
		log.debug("ACTON:   "+action);
		logRequestParameters(request);
		logRequestAttributes(request);
		logSessionAttributes(request);
		
		/* Initialize a variable to the default view; the dispatchers 
		 * return the view to forward to.
		 */
		String nextPage = VIEW_MAIN; //default
		try {
			/* CHECK FOR HTTPS */
			forceSecure(request, response);
			// The handlers catch their own AppException and PersistenceException, so only access,
			// login and HTTPS exceptions normally reach the catches below.
			if ( "signup".equals(action) ) {
				nextPage = dispatchSignup(request, response);
			} 
			else if ( "newsletter".equals(action) ) {
				nextPage = dispatchNewsletter(request, response);
			}
			else {
				// Unsubscribe links built by sendNewsletter carry only "id", with no action, so
				// they arrive in this branch.
				String removeId = request.getParameter("id"); //id is not a "standard" parameter
				if (removeId!=null) nextPage = dispatchRemove(request, response, removeId);
			}
		} 
		catch (AccessException ae) {
			log.debug("", ae);
			nextPage = VIEW_ACCESS_DENIED;		
		}
		catch (LoginException le) {
			log.debug("", le);
			nextPage = VIEW_LOGIN;		
		}
		catch (SecureException se) {
			log.debug("Request forwarded to https");
			// VIEW_NONE suppresses the forward below, because forceSecure has already answered the
			// request when it throws.
			nextPage = VIEW_NONE;
		}
		catch (AppException ape) {
			log.debug("", ape);
			// The page stays at the VIEW_MAIN default, and the message is shown there.
			request.setAttribute("error_message",ape.getMessage());
		}
		/* Forward the request to the proper view */
		log.debug("Forwarding to: "+nextPage);
		if ( !VIEW_NONE.equals(nextPage) ) {
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextPage);
			dispatcher.forward(request, response);
		}
	}
	
	/**	
	 * Sends a newsletter to all subscribers of a topic
	 * @throws LoginException 
	 */
	private String dispatchNewsletter(HttpServletRequest request, HttpServletResponse response) 
	throws LoginException, AccessException {
		User user = (User) request.getSession().getAttribute("user");
		// A missing session user is treated the same as a user outside the group, so both cases
		// end on the access-denied view.
		if ( user == null || !user.isInGroup(NEWSLETTER_GROUP) ) {
			throw new AccessException(ACCESS_ERROR);
		}
		log.debug("***** dispatchNewsletter *****");
		String nextPage = request.getParameter("returnPage");
		request.setAttribute("returnPage",nextPage);
		// The raw returnPage is kept as an attribute, but it is forwarded to only when
		// isForwardablePath accepts it; otherwise the admin form is used.
		if (Utils.isEmpty(nextPage) || !isForwardablePath(nextPage)) nextPage = VIEW_FORM_NEWSLETTER;
		Database db = null;
		try {
			Integer topicId = convertInteger( request.getParameter("topicId"), true );
			String message = request.getParameter("message");
			String subject = request.getParameter("subject");
			// check required fields
			String[] required = { subject, message };
			checkRequired(required);
			// Rejects zero and negative ids before any database work starts.
			if (topicId.intValue()<1) throw new AppException("topicId is required");
			//now send
			db = getJDODatabase();
			db.begin();
			NewsletterTopic topic = (NewsletterTopic) db.load(NewsletterTopic.class, topicId);
			Newsletter newsletter = new Newsletter();
			newsletter.setMessage(message); 
			newsletter.setSubject(subject);
			newsletter.setTopic(topic);
			// The newsletter record is created in the same transaction that reads the subscribers.
			db.create(newsletter);
			OQLQuery oql = db.getOQLQuery(
				" SELECT s FROM "+SIGNUP_CLASS.getName()+" s "+
				" WHERE s.topic.id = $1"
			);
			oql.bind(topicId);
			QueryResults results = oql.execute();
			Vector<Signup> signups = new Vector<Signup>(100);
			Signup signup;
			while (results.hasMore()) {
				signup = (Signup) results.next();
				signups.add( signup );
			}
			// The transaction is committed and closed before any mail goes out, so a slow send
			// loop holds no database resources; the finally block closes it again.
			db.commit();
			closeJDODatabase(db);
			int good=0;
			int bad=0;
			for (Signup s: signups) {
				// Each failed send is counted without stopping the loop, so one bad address does
				// not block the remaining subscribers.
				boolean goodSend = sendNewsletter(subject, message, s.getEmail(), s.getRemoveHash(), getServerName(request));
				if (goodSend) good++;
				else bad++;
			}
			// Only successes are reported. For example, with three subscribers and one failed
			// send, the message reads "2 newsletters were submitted successfully."
			request.setAttribute("error_message",good+MSG_NEWSLETTER_SUCCESS);
		} 
		catch (AppException ae) {
			log.debug("", ae);
			request.setAttribute("error_message",ae.getMessage());
			nextPage = VIEW_FORM_NEWSLETTER;
		} 
		catch (PersistenceException e) {
			log.debug("", e);
			request.setAttribute("error_message",MSG_DATABASE_ERROR);			
			nextPage = VIEW_FORM_NEWSLETTER;
		}
		finally {
			closeJDODatabase(db);
		}
		log.debug("ERROR: "+request.getAttribute("error_message"));
		return nextPage;
	}
	
	
	
	/**	
	 * Subscribes an email address to a newsletter topic
	 */
	private String dispatchSignup(HttpServletRequest request, HttpServletResponse response) 
	throws LoginException, AccessException {
		log.debug("***** dispatchSignup *****");
		String nextPage = request.getParameter("returnPage");
		request.setAttribute("returnPage",nextPage);
		if (Utils.isEmpty(nextPage) || !isForwardablePath(nextPage)) nextPage = VIEW_FORM_SIGNUP;
		Database db = null;
		try {
			Integer topicId = convertInteger( request.getParameter("topicId"), true );
			String email = request.getParameter("email");
			// check required fields
			String[] required = { email };
			checkRequired(required);
			email = email.toLowerCase();
			checkValidEmail(email);
			db = jdo.getDatabase();
			db.begin();
			//first check for possible duplicate
			//query binds the topicId and e-mail address to look for a match in the database
			//if there is no match, then the resultset will be empty and gotDuplicate will remain false
			log.debug("About to check for duplicate subscription for email addy "+email);
			boolean gotDuplicate=false;
			OQLQuery oql = db.getOQLQuery(
				" SELECT s FROM "+SIGNUP_CLASS.getName()+" s "+
				" WHERE s.topic.id = $1 and s.email = $2 "
			);
			log.debug("OQL query executed checking for duplicate subscription");			
			oql.bind(topicId);  oql.bind(email);
			log.debug("OQL query vars set, about to execute with parameters = "+topicId+"|"+email);			
			QueryResults results = oql.execute();
			log.debug("OQL query vars set execute complete");			
			// Any row means a duplicate. The loop drains the results, and no commit is issued in
			// that case; the finally block closes the transaction.
			while (results.hasMore()) {
				results.next();
				log.debug("inside OQL loop, duplicate found");			
				gotDuplicate = true;
				request.setAttribute("error_message",MSG_SIGNUP_DUPLICATE);
			}
			log.debug("gotDuplicate: "+gotDuplicate);
			//now create the signup if no duplicate found
			if ( !gotDuplicate ) {
				Signup    signup     = new Signup();
				log.debug("About to load NewsletterTopic for topicId "+topicId);
				NewsletterTopic topic  = (NewsletterTopic) db.load(NewsletterTopic.class, topicId);
				signup.setTopic(topic);
				signup.setEmail(email);
				// This random UID becomes the "id" in the unsubscribe link that sendNewsletter
				// builds, and dispatchRemove looks signups up by it.
				signup.setRemoveHash( UIDGenerator.getUID() ); 
				//save the new signup to the database
				db.create( signup );
				db.commit();
				request.setAttribute("error_message",MSG_SIGNUP_SUCCESS);
			}
		} 
		catch (AppException ae) {
			log.debug("", ae);
			request.setAttribute("error_message",ae.getMessage());
			nextPage = VIEW_FORM_SIGNUP;
		} 
		catch (PersistenceException e) {
			log.debug("", e);
			request.setAttribute("error_message",MSG_DATABASE_ERROR);			
			nextPage = VIEW_FORM_SIGNUP;
		}
		finally {
			// Runs on success and on every caught exception, so the database is closed whichever
			// path is taken.
			closeJDODatabase(db);
		}
		log.debug("ERROR: "+request.getAttribute("error_message"));
		return nextPage;
	}
	
	

	/**	
	 * Unsubscribes the signups matching the given remove hash
	 */
	private String dispatchRemove(HttpServletRequest request, HttpServletResponse response, String removeHash) 
	throws LoginException, AccessException{
		log.debug("***** dispatchRemove *****");
		String nextPage = VIEW_REMOVE;
		Database db = null;
		try {
			db = jdo.getDatabase();
			db.begin();
			String email=null;
			OQLQuery oql = db.getOQLQuery(
				" SELECT s FROM "+SIGNUP_CLASS.getName()+" s "+
				" WHERE s.removeHash = $1 "
			);
			oql.bind(removeHash);			
			QueryResults results = oql.execute();
			// Every signup that shares the hash is removed, and email ends up holding the address
			// of the last one removed.
			while (results.hasMore()) {
				Signup s = (Signup) results.next();
				email = s.getEmail();
				db.remove(s);
			}
			// No matching signup means the link is stale; the AppException skips the commit and
			// reports the expired-URL message on the remove view.
			if (email==null) throw new AppException(MSG_REMOVE_ERROR);
			db.commit();
			request.setAttribute("error_message",email+MSG_REMOVE_SUCCESS);
		} 
		catch (AppException ae) {
			log.debug("", ae);
			request.setAttribute("error_message",ae.getMessage());
			nextPage = VIEW_REMOVE;
		} 
		catch (PersistenceException e) {
			log.debug("", e);
			request.setAttribute("error_message",MSG_DATABASE_ERROR);			
			nextPage = VIEW_REMOVE;
		}
		finally {
			closeJDODatabase(db);
		}
		log.debug("ERROR: "+request.getAttribute("error_message"));
		return nextPage;
	}

	
	
	/**
	 * Sends the newsletter to one subscriber, with an unsubscribe link.
	 * @return true if the email was sent successfully
	 */
	private boolean sendNewsletter (String subject, String message, String email, String removeHash, String serverName)  {
		log.debug("try sending newsletter to "+email);
        // Builds the From header in the form "name <address>", with the admin email used for both
        // parts.
        String from = pAdminEmail + " <"+ pAdminEmail +">"; 
        String to = email ;
	    // A plain-text and an HTML version of the same content are built side by side, and both
	    // are passed to EmailUtils.
	    StringBuffer textBody = new StringBuffer(1024);
	    StringBuffer htmlBody = new StringBuffer(1024);
	    //TEXT Line 1
		textBody.append( StringUtils.stripHtml(message) ).append("\r\r");
		//HTML Line 1
		htmlBody.append( message ).append("<br><br>");
		String urlBase = "http://"+serverName+"/signup?id="+removeHash;
		//TEXT Line 2
		textBody.append("If you would like to unsubscribe from this newsletter, please go to ").append(urlBase);
		//HTML Line 2
		htmlBody.append("If you would like to unsubscribe from this newsletter, please go to <a href=\"").append(urlBase).append("\">").append(urlBase).append("</a>");
		//TEXT Line 3
		if (!Utils.isEmpty(physicalAddress)) {
			textBody.append("\r\r").append( StringUtils.stripHtml(physicalAddress) );
			//HTML Line 3
			htmlBody.append("<br><br>").append( physicalAddress );
		}
		
		// The return value decides whether dispatchNewsletter counts this subscriber as a good or
		// a bad send.
		boolean emailOkay = EmailUtils.sendEmail(from, to, subject, textBody, htmlBody, mailhost, "");
		log.debug("done sending newsletter to "+email+"("+emailOkay+"}");
		return emailOkay;
	}


	public static String getServerName(HttpServletRequest request){
		return request.getServerName();
	}

	/**
	 * Returns true if the page is a context-relative path outside WEB-INF and META-INF
	 */
	private static boolean isForwardablePath(String page) {
		// The query string is cut off first so that only the path part is parsed and checked.
		int q = page.indexOf('?');
		String path;
		try {
			// URI.getPath returns the decoded path, so encoded dots such as "%2e%2e" come back as
			// ".." and are rejected by the check below. Unparsable input yields false.
			path = new URI(q < 0 ? page : page.substring(0, q)).getPath();
		} catch (URISyntaxException e) {
			return false;
		}
		// Requires a context-relative path and rejects parent segments, semicolon path parameters
		// and backslashes. For example, "admin/x.jsp", with no leading slash, fails here.
		if (path == null || !path.startsWith("/") || path.contains("..") 
				|| path.indexOf(';') >= 0 || path.indexOf('\\') >= 0) return false;
		// Repeated slashes are collapsed and the path is upper-cased before the comparison, so
		// "//web-inf//a.jsp" becomes "/WEB-INF/A.JSP" and is refused.
		String upper = path.replaceAll("/+", "/").toUpperCase(Locale.ENGLISH);
		return !(upper.equals("/WEB-INF") || upper.startsWith("/WEB-INF/") 
				|| upper.equals("/META-INF") || upper.startsWith("/META-INF/"));
	}

}
