package com.garlemex.servlets.content;

import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.login.model.IUser;
import com.garlemex.login.model.User;
import com.garlemex.servlets.AppException;
import com.garlemex.servlets.BaseServlet;
import com.garlemex.servlets.Lists;
import com.garlemex.servlets.content.model.NavPage;
import com.garlemex.servlets.content.model.NavPageContent;
import com.garlemex.servlets.content.model.NavTemplate;
import com.garlemex.servlets.content.model.Promo;
import com.garlemex.servlets.content.model.Section;
import com.garlemex.servlets.content.model.VanityUrl;
import com.garlemex.util.FormUtils;
import com.garlemex.util.OrderedTable;
import com.garlemex.util.StringUtils;
import com.garlemex.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.exolab.castor.jdo.CacheManager;
import org.exolab.castor.jdo.Database;
import org.exolab.castor.jdo.OQLQuery;
import org.exolab.castor.jdo.PersistenceException;
import org.exolab.castor.jdo.QueryResults;

public class PageController extends BaseServlet implements Filter {

  /**
   * Logs under the runtime class, so subclasses log under their own name.
   */
  Logger log = Logger.getLogger(this.getClass());

  protected Lists lists;

  // default top level page ID
  protected static final Integer ROOT_PAGE_ID = new Integer(0);

  // JSP page location definitions
  protected static String TEMPLATE = "/template.jsp";
  protected static String VIEW_EDIT_PAGE = "/admin/form_page.jsp";
  protected static String VIEW_DELETE_PAGE = "/admin/delete_page.jsp";
  protected static String VIEW_LIST_PAGES = "/admin/pages.jsp";
  protected static String VIEW_EDIT_SECTION = "/admin/form_section.jsp";
  protected static String VIEW_SET_TEAM = "/admin/form_section_team.jsp";
  protected static String VIEW_LIST_PROMOS = "/admin/list_promos.jsp";
  protected static String VIEW_EDIT_PROMO = "/admin/form_promo.jsp";

  // error message definitions
  protected static final String MSG_PAGE_UPDATED = "Page updated successfully.";
  protected static final String MSG_PAGE_DELETED = "Page deleted successfully.";
  protected static final String MSG_PARENT_IS_SAME = "ERROR: A page cannot be its own parent.";
  protected static final String MSG_DELETE_WITH_CHILDREN = "Pages with children can't be deleted. " +
          "Please delete the child pages first.";
  protected static final String MSG_NO_SECTION_SELECTED =
          "You must select a section to edit.";
  protected static final String MSG_SECTION_UPDATED = "Section updated successfully.";
  protected static final String MSG_TEAM_UPDATED = "Team updated successfully.";
  protected static final String MSG_PROMO_UPDATED = "Promo updated successfully.";
  protected static final String MSG_CONTENT_EXPIRED = "The content you have requested has expired. " +
          "Please login to access expired content.";

  /**
   * Walks the tree from page 0 (ROOT_PAGE_ID) and indents each name by depth. LPAD(' ',
   * (LEVEL-1)*2, '-') gives nothing at level 1, "- " at level 2 and "--- " at level 3. On Oracle
   * the empty level-1 result concatenates as empty, so the root name is unpadded.
   */
  public static final String QRY_PAGES = " SELECT page_id, LPAD(' ', (LEVEL-1)*2, '-') || name "
          + " FROM nav_page "
          + " START WITH page_id = 0 "
          + " CONNECT BY parent_page_id = PRIOR page_id ";

  /**
   * Negative section IDs are left out. Names sort ignoring case.
   */
  public static final String QRY_SECTIONS = " SELECT section_id, section_name "
          + " FROM nav_section "
          + " WHERE section_id >= 0 "
          + " ORDER BY UPPER(section_name) ASC ";

  public static final String QRY_TEMPLATES = " SELECT template_id, template_name "
          + " FROM nav_template "
          + " ORDER BY sort_order ASC, UPPER(template_name) ASC ";

  public static final String QRY_TEMPLATE_ICONS = " SELECT template_id, icon_path "
          + " FROM nav_template "
          + " ORDER BY sort_order ASC ";

  /**
   * The type of user in this application
   */
  protected Class USER_CLASS = User.class;

  /**
   * A  datastore containing pairs of vanity URLs (ex /index.html) with page IDs.
   * Requests to a vanity URL are forwarded to the matching page behind the scenes,
   * so that memorable URLs like "contact.html" can be used instead of a URL like "page/14"
   * URL = requested URL (ex /index.html)
   * Integer = page ID to forward the request to (ex 14)
   */
  protected static Map vanityUrls = Collections.synchronizedMap(new HashMap(128));

  /**
   * Loads every vanity URL into the static map that the filter side of this class reads. The
   * filter loads nothing itself. A database failure is logged and leaves the map as it was, so
   * unloaded addresses fall through the filter chain.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Publishes this instance in the servlet context under "pageAdmin", making its public helpers
    // reachable from there.
    application.setAttribute("pageAdmin", this);

    // get the shared Lists object
    lists = (Lists) application.getAttribute("lists");
    
    // (re)load the vanity URLs
    Database db = null;
    try {
      db = this.getJDODatabase();
      db.begin();

      OQLQuery oql = db.getOQLQuery(" SELECT v FROM com.garlemex.servlets.content.model.VanityUrl v ");
      QueryResults results = oql.execute(Database.ReadOnly);
      while (results.hasMore()) {
        VanityUrl v = (VanityUrl) results.next();
        log.debug("Loading vanity URL - PATH: " + v.getVanityUrl() + " PAGE: " + v.getPageId());
        vanityUrls.put(v.getVanityUrl(), v.getPageId());
      }
      log.debug("vanityUrls: " + vanityUrls);
    } catch (PersistenceException p) {
      log.debug("Unable to load vanity URLs hash from database", p);
    } finally {
      closeJDODatabase(db);
    }
  }

  /**
   * The actual Filter.init() method
   *
   * @param config servlet filter configuration object
   */
  public void init(FilterConfig config) throws ServletException {
    log.debug("PageController FILTER INIT");
  }

  /**
   * The path info, when present, wins over the "acton" parameter. An unrecognised action leaves
   * VIEW_MAIN. Login and access exceptions from the dispatch methods end on the login or
   * access-denied view.
   */
  public void service(HttpServletRequest request,
          HttpServletResponse response)
          throws ServletException, IOException {
    logRequestParameters(request);
    String nextPage = VIEW_MAIN;
    String command = request.getPathInfo();
    String action = request.getParameter("acton");
    log.debug("COMMAND: " + command);
    log.debug("ACTON:   " + action);

    // command overrides action
    try {
      if (!Utils.isEmpty(command)) {
        nextPage = dispatchCommand(request, response);
      } else if ("page".equals(action)) {
        nextPage = dispatchPage(request, response);
      } else if ("deletePage".equals(action)) {
        nextPage = dispatchDeletePage(request, response);
      } else if ("setTeam".equals(action)) {
        nextPage = dispatchSetTeam(request, response);
      } else if ("section".equals(action)) {
        nextPage = dispatchSection(request, response);
      } else if ("promo".equals(action)) {
        nextPage = dispatchPromo(request, response);
      }
    } catch (AccessException ae) {
      log.debug("", ae);
      nextPage = VIEW_ACCESS_DENIED;
    } catch (LoginException le) {
      nextPage = VIEW_LOGIN;
    }

    log.debug("PageController FORWARDING TO: " + nextPage);

    // forward the request to the next page
    if (!VIEW_NONE.equals(nextPage)) {
      RequestDispatcher dispatcher = this.getServletContext().getRequestDispatcher(nextPage);
      dispatcher.forward(request, response);
    }
  }

  /*************************************************************************
   * Filter.doFilter() method
   * Intercepts JSP page requests and checks the requested URL against a datastore
   * of vanity URLs, or "fake" URLs that are redirected to the real URL behind the
   * scenes.
   *
   * @param request the servlet request
   * @param response the servlet response
   * @param chain the chain of filters
   */
  public void doFilter(ServletRequest request,
          ServletResponse response,
          FilterChain chain)
          throws ServletException, IOException {
    // get the requested page path and session
    String requestUrl = ((HttpServletRequest) request).getServletPath();
    log.debug("REQUEST URL: " + requestUrl);

    // if the last character is "/", trim it off
    if ((requestUrl != null) && (requestUrl.endsWith("/"))) {
      requestUrl = requestUrl.substring(0, requestUrl.length() - 1);
      log.debug("REQUEST URL, Trailing / removed: " + requestUrl);
    }

    // check to see if we have a matching page ID
    Integer pageId = (Integer) vanityUrls.get(requestUrl);
    log.debug("PAGE ID:     " + pageId);

    // if we have found the ID, return the real page
    if (pageId != null) {
      // try to match the ID
      Database db = null;
      NavPage page = null;
      try {
        log.debug("About to load NavPage for vanity URL using jdo: " + jdo);
        db = this.getJDODatabase();
        db.begin();
        page = (NavPage) db.load(NavPage.class, pageId, Database.ReadOnly);
      } catch (PersistenceException pe) {
        log.debug("Error loading nav page for vanity URL", pe);
      } finally {
        closeJDODatabase(db);
      }

      RequestDispatcher rd;
      // If the page cannot be loaded, the request still goes to the "/page/<id>" address that
      // dispatchCommand handles.
      if (page == null) {
        rd = request.getRequestDispatcher("/page/" + pageId);
      } else {
        // An "http" link is sent as a redirect, and the method returns before forward().
        if (page.getLink() != null && page.getLink().startsWith("http")) {
          ((HttpServletResponse) response).sendRedirect(page.getLink());
          return;
        } else {
          rd = request.getRequestDispatcher(page.getLink());
        }
      }
      rd.forward(request, response);

    // if not found, carry on as if nothing happened
    } else {
      chain.doFilter(request, response);
    }
  }

  protected String dispatchCommand(HttpServletRequest request, HttpServletResponse response) {
    String nextPage = VIEW_MAIN;

    Database db = null;
    try {
      String command = request.getPathInfo();
      // Drops the leading "/" of the path info. The split below keeps everything after the first
      // element together, so "/14/print/a.jsp" gives the ID "14" and the extension "/print/a.jsp".
      command = command.substring(1);

      // the pageId and extension come from path elements in the command
      String[] split = command.split("/", 2);

      Integer pageId = convertInteger(split[0], true);
      // The extension becomes a forward target, so it is kept only when isForwardablePath accepts
      // it. Otherwise it is empty, and the page renders through its template as if no extension
      // had been given.
      String ext = (split.length > 1 && isForwardablePath(split[1]) ? "/" + split[1] : "");

      // if the first element is an ID, display the matching page
      if (pageId != null) {
        db = getJDODatabase();
        db.begin();

        // get the page
        NavPageContent content = (NavPageContent) db.load(NavPageContent.class, pageId, Database.ReadOnly);
        log.debug("CONTENT RETRIEVED: " + content.getContent());
        // Only the loaded object is used from here on, so the transaction can end now.
        db.rollback();

        // check login
        HttpSession session = request.getSession();
        IUser user = (IUser) session.getAttribute("user");
        // Login-required pages are checked before expiry, so an anonymous visitor to an expired,
        // login-required page gets the login view without the expiry message. Both branches pass
        // the full command, extension included, as "nextPage".
        if ((user == null || !user.isAuthenticated()) && content.isLoginRequired()) {
          request.setAttribute("nextPage", "/page/" + command);
          nextPage = VIEW_LOGIN;
        } else if ((user == null || !user.isAuthenticated()) && content.isExpired()) {
          log.debug("CONTENT EXPIRED FOR PAGE: " + pageId);
          request.setAttribute("error_message", MSG_CONTENT_EXPIRED);
          request.setAttribute("nextPage", "/page/" + command);
          nextPage = VIEW_LOGIN;
        } else if (!Utils.isEmpty(ext)) {
          // set attribute for first page element
          request.setAttribute("content", content.getContent());

          // set next page to any second element (including slash)
          nextPage = ext;

        // if page has no content, redirect to link
        } else if (Utils.isEmpty(content.getContent())
                && !content.getLink().startsWith("/page")) {
          nextPage = content.getLink();
          if (nextPage.startsWith("http")) {
            response.sendRedirect(nextPage);
            nextPage = VIEW_NONE;
          }
        
        // else go to default page template, with variable page file included
        } else {
          // NOTE: If you want to handle string replacement and dynamic content filters
          // differently you should insert your own code here to handle that. Otherwise
          // the content will just go straight through to the template as is.

          // set attribute for first page element
          request.setAttribute("content", content.getContent());

          nextPage = (Utils.isEmpty(content.getTemplatePath())
                  ? TEMPLATE
                  : content.getTemplatePath());
        }

        // set bean info for the page
        request.setAttribute("navPage", content);
        request.setAttribute("pageFile", content.getLink());

      }
    } catch (Exception e) {
      log.debug("", e);
    } finally {
      closeJDODatabase(db);
    }
    return nextPage;
  }

  /**
   * Shows or saves the page form. Without "id", a new page is made under "parentId" and takes the
   * parent's section. With "id", the existing page is loaded and the user must be on it. Without
   * "isSubmit", only the form is prepared.
   */
  protected String dispatchPage(HttpServletRequest request,
          HttpServletResponse response)
          throws LoginException, AccessException {

    log.debug("***** dispatchPage *****");
    String nextPage = VIEW_EDIT_PAGE;

    // get returnList
    String returnList = request.getParameter("returnList");
    request.setAttribute("returnList", returnList);

    Database db = null;
    try {
      // check login
      IUser user = checkLogin(request);

      // get connection
      db = getJDODatabase();
      db.begin();

      // get this page
      Integer pageId = convertInteger(request.getParameter("id"), true);

      // get the parent page
      Integer parentId = convertInteger(request.getParameter("parentId"), true);
      NavPageContent page = null;
      NavPage parentPage = null;

      // if it is a new page, take the section from the parent
      if (pageId == null) {
        page = new NavPageContent();
        // fail if no parent is specified
        checkRequired(parentId);
        parentPage = (NavPageContent) db.load(NavPageContent.class, parentId);
        page.setSection(parentPage.getSection());

      // if we're editing an existing page, get the existing data and connect the new data
      } else {
        page = (NavPageContent) db.load(NavPageContent.class, pageId);
        // On edit the current parent is kept. A different "parentId" takes effect only through
        // setParentId() on submit.
        parentPage = page.getParent();
        if (!page.hasUser(user)) {
          throw new AccessException("");
        }
      }

      // bind bean to request
      request.setAttribute("navPage", page);
      log.debug("USING PAGE: " + page);

      // fail if the new parentId is the same as the pageId
      if ((parentId != null) && (!ROOT_PAGE_ID.equals(pageId)) && parentId.equals(pageId)) {
        throw new AppException(MSG_PARENT_IS_SAME);
      }

      // set parent page, if not root page
      if (!ROOT_PAGE_ID.equals(pageId)) {
        page.setParent(parentPage);
      }
      log.debug("PARENT ID: " + page.getParentId());

      // get the submit variable
      String submit = request.getParameter("isSubmit");
      if (Utils.isEmpty(submit)) {
        if (pageId != null) {
          // get the vanity URLs
          OQLQuery oql = db.getOQLQuery(" SELECT v FROM com.garlemex.servlets.content.model.VanityUrl v "
                  + " WHERE v.pageId = $1 ");
          oql.bind(pageId);
          QueryResults results = oql.execute();
          ArrayList vUrls = new ArrayList();
          while (results.hasMore()) {
            VanityUrl v = (VanityUrl) results.next();
            vUrls.add(v);
          }
          page.setVanityUrls(vUrls);
          request.setAttribute("navPage", page);
        }

        nextPage = VIEW_EDIT_PAGE;
      } else {
        // get the other form variables
        String name = request.getParameter("name");
        String keywords = request.getParameter("keywords");
        String link = request.getParameter("link");
        Integer sectionId = convertInteger(request.getParameter("sectionId"), true);
        Integer templateId = convertInteger(request.getParameter("templateId"), true);
        Integer sortOrder = convertInteger(request.getParameter("sortOrder"), true);
        Boolean loginRequired = Boolean.valueOf(request.getParameter("loginRequired"));
        Boolean display = Boolean.valueOf(request.getParameter("display"));
        String content = request.getParameter("content");
        Date expireDate = FormUtils.getCalendarDate(request, "expireDate");
        Enumeration vUrls = FormUtils.getParametersByName(request, "vanityUrl:");

        log.debug("CONTENT SUBMITTED: " + content);

        // fail if any required fields are missing
        Object[] required = {name, sectionId};
        // Name and section are required. A missing template clears the page's template.
        checkRequired(required);

        // get the section and template
        Section section = (Section) db.load(Section.class, sectionId);
        NavTemplate template = null;
        if (templateId != null) {
          template = (NavTemplate) db.load(NavTemplate.class, templateId);
        }

        // update the bean
        page.setName(name);
        page.setParentId(parentId);
        page.setKeywords(keywords);
        page.setLink(link);
        page.setSection(section);
        page.setSortOrder(sortOrder);
        page.setLoginRequired(loginRequired);
        page.setDisplay(display);
        page.setContent(content);
        page.setContentDate(new Date());
        page.setExpireDate(expireDate);
        page.setTemplate(template);

        // For a new page the access check runs after the form values are applied, so it judges the
        // page as it will be saved.
        if (page.getId() == null) {
          if (!page.hasUser(user)) {
            throw new AccessException("");
          }

          log.debug("CALLING create()...");
          db.create(page);
          log.debug("NEW PAGE ID: " + page.getId());
          log.debug("NEW PAGE PARENT ID: " + page.getParentId());
        }

        // set the page link; if blank users expect /page/<<page ID>>
        if (Utils.isEmpty(link)) {
          link = "/page/" + page.getId();
        }
        page.setLink(link);

        // get all the vanity URLs, making the necessary changes to the database
        while (vUrls.hasMoreElements()) {
          Integer vanityUrlId = convertInteger((String) vUrls.nextElement(), true);
          String vanityUrl = request.getParameter("vanityUrl:" + Utils.noNulls(vanityUrlId));

          // if the last character is "/", trim it off
          if ((vanityUrl != null) && (vanityUrl.endsWith("/"))) {
            vanityUrl = vanityUrl.substring(0, vanityUrl.length() - 1);
            log.debug("VANITY URL, Trailing / removed: " + vanityUrl);
          }

          OQLQuery oql = db.getOQLQuery(" SELECT v FROM com.garlemex.servlets.content.model.VanityUrl v "
                  + " WHERE v.id = $1 ");
          oql.bind(vanityUrlId);

          log.debug("PRE:  vanityUrls: " + vanityUrls);
          VanityUrl v = null;
          QueryResults results = oql.execute();
          if (results.hasMore()) {
            v = (VanityUrl) results.next();

            // if the name is empty, delete the vanity URL
            if (Utils.isEmpty(vanityUrl)) {
              db.remove(v);
              vanityUrls.remove(v.getVanityUrl());
            // else modify the vanity URL
            } else {
              // update the data store
              vanityUrls.remove(v.getVanityUrl());
              v.setVanityUrl(vanityUrl);
              vanityUrls.put(vanityUrl, pageId);
            }

          // if the bean doesn't exist and the name is not empty, create a new one
          } else if (!Utils.isEmpty(vanityUrl)) {
            v = new VanityUrl();
            v.setVanityUrl(vanityUrl);
            v.setPageId(page.getId());
            db.create(v);
            // A new page has no request "id", so the ID assigned by create() is used.
            vanityUrls.put(vanityUrl, page.getId());
          }

          // add the bean to the page's vanity URLs
          if (v != null) {
            page.addVanityUrl(v);
          }
          log.debug("POST: vanityUrls: " + vanityUrls);
        }

        // commit the transaction
        db.commit();

        log.debug("CONTENT IN BEAN AFTER SUBMIT: " + content);

        // set the message
        request.setAttribute("error_message", MSG_PAGE_UPDATED);

        // update the page listing
        lists.update(QRY_PAGES);

        // finally, expire the page cache, so the new page will be visible
        CacheManager cm = db.getCacheManager();
        Class[] type = {NavPage.class, NavPageContent.class};
        cm.expireCache(type);

        // With "returnList", the page list opens at the parent's anchor. service() forwards
        // through the servlet context, which needs a path starting with "/". A link without one
        // therefore sends the user to the parent page's link instead. Otherwise the saved page
        // itself is shown.
        if (!Utils.isEmpty(returnList)) {
          nextPage = VIEW_LIST_PAGES;
          request.setAttribute("onLoad", "gotoAnchor('id" + page.getParentPageId() + "');");
        } else if (!link.startsWith("/")) {
          // redirect out
          parentPage = getNavPage(page.getParentId());
          nextPage = parentPage.getLink();
        } else {
          // go to edited page
          nextPage = page.getLink();
        }
      }

      // add bean back in
      request.setAttribute("navPage", page);
    } catch (AppException se) {
      request.setAttribute("error_message", se.getMessage());
    } catch (PersistenceException e) {
     log.debug("", e);
     request.setAttribute("error_message", MSG_DATABASE_ERROR);
   } finally {
      closeJDODatabase(db);
    }
    return nextPage;
  }

  /**
   * Confirms, then deletes a page the user is on. Without "submit", only the confirmation view is
   * shown.
   */
  protected String dispatchDeletePage(HttpServletRequest request, HttpServletResponse response)
          throws LoginException, AccessException {

    String nextPage = VIEW_LIST_PAGES;

    // get returnList
    String returnList = request.getParameter("returnList");
    request.setAttribute("returnList", returnList);

    Database db = null;
    try {
      // get the user from session
      IUser user = checkLogin(request);

      // get this page
      Integer pageId = convertInteger(request.getParameter("id"));

      // get the database connection
      db = this.getJDODatabase();
      db.begin();
      NavPage page = (NavPage) db.load(NavPage.class, pageId);
      if (!page.hasUser(user)) {
        throw new AccessException("");
      }

      // get the submit variable
      String submit = request.getParameter("submit");
      if (Utils.isEmpty(submit)) {
        nextPage = VIEW_DELETE_PAGE;

        // add bean back in
        request.setAttribute("navPage", page);
      } else {
        // fail if it has any children
        if (page.hasChildren()) {
          throw new AppException(MSG_DELETE_WITH_CHILDREN);
        }

        // remove xrefs to this page from the promos
        OQLQuery oql = db.getOQLQuery(" SELECT p FROM com.garlemex.servlets.content.model.Promo p "
                + " WHERE p.pages.id = $1 ");
        oql.bind(page.getId());

        QueryResults results = oql.execute();
        while (results.hasMore()) {
          Promo p = (Promo) results.next();
          ArrayList oldPages = p.getPages();
          // The query returns only promos that list this page, so the size is at least 1 and the
          // capacity at least 0.
          ArrayList newPages = new ArrayList(oldPages.size() - 1);
          Iterator i = oldPages.iterator();
          while (i.hasNext()) {
            NavPage xref = (NavPage) i.next();
            if (!xref.getId().equals(page.getId())) {
              newPages.add(xref);
            }
          }
          p.setPages(newPages);
        }

        // delete the page from the database
        db.remove(page);

        // commit the changes
        db.commit();

        // set the message
        request.setAttribute("error_message", MSG_PAGE_DELETED);

        // update the page listing
        lists.update(QRY_PAGES);

        // finally, expire the page cache, so the changes will be visible
        CacheManager cm = db.getCacheManager();
        Class[] type = {NavPage.class, NavPageContent.class};
        cm.expireCache(type);

        if (!Utils.isEmpty(returnList)) {
          nextPage = VIEW_LIST_PAGES;
        } else {
          // The deleted page object is still in memory after commit, so its parent's link can be
          // read.
          nextPage = page.getParent().getLink();
        }
      }
    } catch (AppException sne) {
      log.debug("", sne);
      request.setAttribute("error_message", sne.getMessage());
      nextPage = VIEW_DELETE_PAGE;
    } catch (PersistenceException e) {
      log.debug("", e);
      request.setAttribute("error_message", MSG_DATABASE_ERROR);
      nextPage = VIEW_MAIN;
    } finally {
      closeJDODatabase(db);
    }

    return nextPage;
  }

  /**
   * Superusers only. Saving a section, new or existing, then opens the team editor for it.
   */
  protected String dispatchSection(HttpServletRequest request, HttpServletResponse response)
          throws LoginException, AccessException {
    log.debug("***** dispatchSection *****");
    String nextPage = VIEW_EDIT_SECTION;

    Database db = null;
    try {
      // check permissions
      checkPermission(request, ACCESS_SUPERUSER);

      // get the connection
      db = getJDODatabase();
      // With autoStore on, objects reachable from the section are stored along with it.
      db.setAutoStore(true);
      db.begin();

      // get this section
      Integer sectionId = convertInteger(request.getParameter("id"), true);
      Section section = null;
      if (sectionId == null) {
        section = new Section();
      } else {
        section = (Section) db.load(Section.class, sectionId);
      }

      // get the submit variable
      String submit = request.getParameter("submit");
      if (Utils.isEmpty(submit)) {
        nextPage = VIEW_EDIT_SECTION;
      } else {
        // get the form variables
        String name = request.getParameter("name");

        // fail if any required fields are missing
        Object[] required = {name};
        checkRequired(required);

        // update the bean
        section.setName(name);

        // if necessary, create the new datastore entry
        if (section.getId() == null) {
          db.create(section);
        }

        // commit the transaction
        db.commit();

        // set the message
        request.setAttribute("error_message", MSG_SECTION_UPDATED);

        // update the section listing
        lists.update(QRY_SECTIONS);

        // open team editor
        nextPage = VIEW_SET_TEAM;
      }

      // bind the bean to the request
      request.setAttribute("section", section);
      // A section not yet saved has no ID, so an empty string is passed instead of null.
      String sectId = (section.getId() == null ? "" : section.getId().toString());
      request.setAttribute("sectionId", sectId);

    } catch (AppException se) {
      request.setAttribute("error_message", se.getMessage());
    } catch (PersistenceException e) {
      log.debug("", e);
      request.setAttribute("error_message", MSG_DATABASE_ERROR);
    } finally {
      closeJDODatabase(db);
    }

    return nextPage;
  }

  /**
   * Needs "sectionId". Without "addToTeam" or "removeFromTeam", it only shows the team view and
   * opens no database. If both are sent, adding wins.
   */
  public String dispatchSetTeam(HttpServletRequest request, HttpServletResponse response)
          throws LoginException, AccessException {
    String nextPage = VIEW_SET_TEAM;

    Database db = null;
    try {
      // check login
      IUser user = this.checkLogin(request);

      // get the section ID
      Integer sectionId = convertInteger(request.getParameter("sectionId"), true);

      // fail if the section ID is not present
      if (sectionId == null) {
        throw new AppException(MSG_NO_SECTION_SELECTED);
      }

      // get the submit variable
      String addToTeam = request.getParameter("addToTeam");
      String removeFromTeam = request.getParameter("removeFromTeam");
      if (Utils.isEmpty(addToTeam) && Utils.isEmpty(removeFromTeam)) {
        nextPage = VIEW_SET_TEAM;
      } else {
        // get the database connection
        db = getJDODatabase();
        db.setAutoStore(true);
        db.begin();

        // load the section
        Section section = (Section) db.load(Section.class, sectionId);

        // check permissions
        if (!section.hasUser(user)) {
          throw new AccessException("");
        }

        // determine if we are adding or removing users
        if (!Utils.isEmpty(addToTeam)) {
          // get a list of all the selected team members to add
          Collection teamMembers = FormUtils.getSelectValues(request, "unassigned");
          log.debug("TEAM MEMBERS: " + teamMembers);

          // Selected users are appended without checking whether they are already members.
          Iterator i = teamMembers.iterator();
          ArrayList memberUsers = section.getTeamMembers();
          while (i.hasNext()) {
            Integer memberId = convertInteger((String) i.next());
            // Loaded through USER_CLASS so a subclass can supply its own user type.
            User member = (User) db.load(USER_CLASS, memberId);
            log.debug("TEAM: " + member);
            memberUsers.add(member);
          }
          section.setTeamMembers(memberUsers);
        } else {
          // get a list of all the selected team members to remove
          Collection teamMembers = FormUtils.getSelectValues(request, "assigned");
          log.debug("TEAM MEMBERS: " + teamMembers);

          Iterator i = teamMembers.iterator();
          ArrayList memberUsers = section.getTeamMembers();
          while (i.hasNext()) {
            Integer memberId = convertInteger((String) i.next());
            User member = (User) db.load(USER_CLASS, memberId);
            // Removal uses the list's equals match and takes out one occurrence per selected user.
            memberUsers.remove(member);
          }
          section.setTeamMembers(memberUsers);
        }

        // commit the transaction
        db.commit();
        db.close();

        // set the message
        request.setAttribute("error_message", MSG_TEAM_UPDATED);
      }
    } catch (AppException se) {
      request.setAttribute("error_message", se.getMessage());
      nextPage = VIEW_SET_TEAM;
    } catch (PersistenceException e) {
      log.debug("", e);
      request.setAttribute("error_message", MSG_DATABASE_ERROR);
      nextPage = VIEW_SET_TEAM;
    } finally {
      closeJDODatabase(db);
    }

    return nextPage;
  }

  protected String dispatchPromo(HttpServletRequest request, HttpServletResponse response)
          throws LoginException, AccessException {

    log.debug("***** dispatchPromo *****");

    String nextPage = VIEW_LIST_PROMOS;

    // get session
    HttpSession session = request.getSession();

    Database db = null;
    try {
      // check login
      IUser user = this.checkLogin(request);

      // get the connection
      db = getJDODatabase();
      db.setAutoStore(true);
      db.begin();

      // get this promo
      Integer promoId = convertInteger(request.getParameter("id"), true);
      Promo promo = null;
      if (promoId == null) {
        promo = new Promo();
      } else {
        promo = (Promo) db.load(Promo.class, promoId);
      }

      // check permissions on the pages the promo is shown on
      Iterator shownOn = promo.getPages().iterator();
      while (shownOn.hasNext()) {
        checkPermission(session, (NavPage) shownOn.next());
      }

      // get the submit variable
      String submit = request.getParameter("submit");
      if (Utils.isEmpty(submit)) {
        nextPage = VIEW_EDIT_PROMO;
      } else {
        // get the form variables
        String name = request.getParameter("name");
        String body = request.getParameter("body");
        // Each "pageId:" element is converted as a page ID.
        List pageIds = Collections.list(FormUtils.getParametersByName(request, "pageId:"));

        // fail if any required fields are missing
        Object[] required = {name, body};
        checkRequired(required);

        // get the selected pages
        ArrayList pages = new ArrayList(pageIds.size());
        Iterator i = pageIds.iterator();
        while (i.hasNext()) {
          Integer pageId = convertInteger((String) i.next());
          NavPage page = (NavPage) db.load(NavPage.class, pageId);
          checkPermission(session, page);
          pages.add(page);
        }

        // update the bean
        promo.setName(name);
        promo.setBody(body);
        // The submitted list replaces the promo's pages, so any page left unselected drops off.
        promo.setPages(pages);

        // if necessary, create the new datastore entry
        if (promo.getId() == null) {
          db.create(promo);
          log.debug("NEW PROMO ID: " + promo.getId());
        }

        // commit the transaction
        db.commit();

        // set the message
        request.setAttribute("error_message", MSG_PROMO_UPDATED);

        nextPage = VIEW_LIST_PROMOS;
      }

      // bind the bean to the request
      request.setAttribute("promo", promo);

    } catch (AppException se) {
      request.setAttribute("error_message", se.getMessage());
    } catch (PersistenceException e) {
      log.debug("", e);
      request.setAttribute("error_message", MSG_DATABASE_ERROR);
    } finally {
      closeJDODatabase(db);
    }

    return nextPage;
  }

  /**
   * A session without an authenticated user raises LoginException. A page that does not list the
   * user raises AccessException. Both propagate to service(), which picks the login or
   * access-denied view.
   */
  public static IUser checkPermission(HttpSession session, NavPage page)
          throws LoginException, AccessException {
    // check login
    IUser user = (IUser) session.getAttribute("user");
    if (user == null || !user.isAuthenticated()) {
      throw new LoginException("");

      // check permissions
    } else if (!page.hasUser(user)) {
      throw new AccessException("");
    }

    // if we made it here, return the user
    return user;
  }

  /*****************************************************
   * Utility Methods
   *****************************************************/
  public Integer getPageSectionId(Integer pageId) {
    log.debug("PageController.getPageSectionId(" + pageId + ")");

    Database db = null;
    try {
      // open the database and load the page
      db = getJDODatabase();
      db.begin();
      NavPage page = (NavPage) db.load(NavPage.class, pageId, Database.ReadOnly);

      // return the result
      return page.getSectionId();
    } catch (Exception e) {
      log.debug("", e);
      return null;
    } finally {
      closeJDODatabase(db);
    }
  }

  /**
   * On failure this returns a blank NavPage rather than null.
   */
  public NavPage getNavPage(Integer pageId) {

    Database db = null;
    NavPage output = new NavPage();
    try {
      // open the database and load the page
      db = getJDODatabase();
      db.begin();
      output = (NavPage) db.load(NavPage.class, pageId, Database.ReadOnly);
      db.rollback();
    } catch (Exception e) {
      log.debug("", e);
      return output;
    } finally {
      closeJDODatabase(db);
    }

    return output;
  }

  public NavPage getNavPage(String link) {

    Database db = null;
    NavPage output = new NavPage();
    try {
      // open the database and load the page
      db = getJDODatabase();
      db.begin();
      output = this.getNavPage(link, db);
      db.rollback();
    } catch (Exception e) {
      log.debug("", e);
      return output;
    } finally {
      closeJDODatabase(db);
    }

    return output;
  }

  /**
   * Returns the first page whose link matches exactly. A blank NavPage comes back when the
   * database or link is missing or nothing matches. The caller owns the transaction.
   */
  public static NavPage getNavPage(String link, Database db)
          throws PersistenceException {
    NavPage output = new NavPage();

    // ensure that database and link are given
    if (db != null && link != null) {
      OQLQuery oql = db.getOQLQuery(" SELECT p FROM com.garlemex.servlets.content.model.NavPage p "
              + " WHERE p.link = $1 ");
      oql.bind(link);
      QueryResults results = oql.execute();

      // if we have data, instantiate the NavPage
      if (results.hasMore()) {
        output = (NavPage) results.next();
      }

      return output;
    }

    // otherwise return an empty page
    return output;
  }

  public String getContent(String link) {

    Database db = null;
    String output = "";
    try {
      // open the database and load the page
      db = getJDODatabase();
      db.begin();
      output = this.getContent(link, db);
      db.rollback();
    } catch (Exception e) {
      log.debug("", e);
      return output;
    } finally {
      closeJDODatabase(db);
    }

    return output;
  }

  /**
   * The same lookup as getNavPageContent(String, Database), but it returns only the content. With
   * no match, that is the content of a blank NavPageContent.
   */
  public static String getContent(String link, Database db)
          throws PersistenceException {
    NavPageContent page = new NavPageContent();

    // ensure that database and link are given
    if (db != null && link != null) {
      OQLQuery oql = db.getOQLQuery(" SELECT p FROM com.garlemex.servlets.content.model.NavPageContent p "
              + " WHERE p.link = $1 ");
      oql.bind(link);
      QueryResults results = oql.execute();

      // if we have data, instantiate the NavPageContent
      if (results.hasMore()) {
        page = (NavPageContent) results.next();
      }

      return page.getContent();
    }

    // otherwise return the content of an empty page
    return page.getContent();
  }

  public NavPageContent getNavPageContent(Integer pageId) {

    Database db = null;
    NavPageContent output = new NavPageContent();
    try {
      // open the database and load the page
      db = getJDODatabase();
      db.begin();
      output = (NavPageContent) db.load(NavPageContent.class, pageId, Database.ReadOnly);
      db.rollback();
    } catch (Exception e) {
      log.debug("", e);
      return output;
    } finally {
      closeJDODatabase(db);
    }

    return output;
  }

  public NavPageContent getNavPageContent(String link) {

    Database db = null;
    NavPageContent output = new NavPageContent();
    try {
      // open the database and load the page
      db = getJDODatabase();
      db.begin();
      output = this.getNavPageContent(link, db);
      db.rollback();
    } catch (Exception e) {
      log.debug("", e);
      return output;
    } finally {
      closeJDODatabase(db);
    }

    return output;
  }

  public static NavPageContent getNavPageContent(String link, Database db)
          throws PersistenceException {
    NavPageContent output = new NavPageContent();

    // ensure that database and link are given
    if (db != null && link != null) {
      OQLQuery oql = db.getOQLQuery(" SELECT p FROM com.garlemex.servlets.content.model.NavPageContent p "
              + " WHERE p.link = $1 ");
      oql.bind(link);
      QueryResults results = oql.execute();

      // if we have data, instantiate the NavPageContent
      if (results.hasMore()) {
        output = (NavPageContent) results.next();
      }

      return output;
    }

    // otherwise return an empty page
    return output;
  }

  /**
   * Gets the promo objects to display on the screen
   */
  public List getPromos(NavPage page) {
    Database db = null;
    ArrayList output = new ArrayList();
    try {
      // open the database and load the promos
      db = getJDODatabase();
      db.begin();
      output = getPromos(page, db);
      db.rollback();
    } catch (Exception e) {
      log.debug("", e);
      return output;
    } finally {
      closeJDODatabase(db);
    }

    return output;
  }

  /**
   * Gets the promo objects to display on the screen
   */
  public static ArrayList getPromos(NavPage page, Database db)
          throws PersistenceException {
    ArrayList output = new ArrayList();

    // ensure that database and page are given
    if (db != null && page != null && page.getId() != null) {
      OQLQuery oql = db.getOQLQuery(" SELECT p FROM com.garlemex.servlets.content.model.Promo p "
              + " WHERE p.pages.id = $1 "
              + " ORDER BY p.sortOrder ASC ");
      oql.bind(page.getId());

      QueryResults results = oql.execute();
      while (results.hasMore()) {
        Promo p = (Promo) results.next();
        output.add(p);
      }

      return output;
    }

    // otherwise return an empty list
    return output;
  }

  /**
   * Builds the indented page list in Java, keyed by the page ID as a string, with the root
   * unindented. The recursion follows getChildren() and assumes the tree has no cycles.
   */
  public OrderedTable getPageHierarchy() {
    OrderedTable output = new OrderedTable();

    int level = 0;
    NavPage page = this.getNavPage(ROOT_PAGE_ID);
    output.put(page.getId() + "", page.getName());

    Iterator i = page.getChildren().iterator();
    while (i.hasNext()) {
      NavPage child = (NavPage) i.next();
      getPageHierarchy(output, child, level + 1);
    }

    return output;
  }

  /**
   * Rejects a path if any segment, split on either kind of slash, is ".", ".." or names WEB-INF or
   * META-INF. Case, surrounding spaces and anything from a ';' on are ignored. For example
   * "x/..;a/y.jsp" is rejected because its second segment reduces to "..", and "web-inf /a.jsp" is
   * rejected because its first segment reduces to "WEB-INF". An empty path gives one empty segment
   * and is accepted.
   */
  static boolean isForwardablePath(String path) {
    String[] segments = path.split("[/\\\\]");
    for (int s = 0; s < segments.length; s++) {
      String segment = segments[s];
      int semi = segment.indexOf(';');
      if (semi >= 0) {
        segment = segment.substring(0, semi);
      }
      segment = segment.trim().toUpperCase();
      if (".".equals(segment) || "..".equals(segment)
              || "WEB-INF".equals(segment) || "META-INF".equals(segment)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Null children are skipped.
   */
  private void getPageHierarchy(OrderedTable output, NavPage page, int level) {
    if (page == null) {
      return;
    }
    output.put(page.getId() + "", StringUtils.pad(" ", level + 1, '-') + page.getName());

    Iterator i = page.getChildren().iterator();
    while (i.hasNext()) {
      NavPage child = (NavPage) i.next();
      getPageHierarchy(output, child, level + 1);
    }
  }
}
