package com.garlemex.servlets.search;

import com.garlemex.database.DataSourceBean2;
import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.login.model.IUser;
import com.garlemex.servlets.AppException;
import com.garlemex.servlets.BaseServlet;
import com.garlemex.servlets.search.beans.ISearchBean;
import com.garlemex.util.GridList;
import com.garlemex.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.log4j.Logger;

/**
 * Controller that runs searches described by ISearchBean instances and
 * pages, sorts and downloads their cached results.
 */
public abstract class SearchController extends BaseServlet {

    // -- CONSTANTS -----------------------------------------------------------

    /**
     * User message used to inform the screen that a search has to be run before
     * loading page of results.
     */
    protected static final String MSG_NO_SEARCH = "You must enter some search terms first.";
    /**
     * The state after the search page has been viewed.
     */
    protected String VIEW_SEARCH = "/search/index.jsp";
    /**
     * The state of showing results.
     */
    protected String VIEW_RESULTS = "/search/results.jsp";
    /**
     * The main state (after app loads, or returns home).
     */
    protected String VIEW_MAIN = "/search/index.jsp";
    /**
     * Return value when doing a file download
     */
    protected String VIEW_DOWNLOAD = "DOWNLOAD";
    /**
     * Return value when doing a PDF render
     */
    protected String VIEW_PDF = "PDF";

    // -- DATA ----------------------------------------------------------------
    /**
     * Handle for log4j.
     */
    Logger log = Logger.getLogger(getClass());
    /**
     * Bean for connecting to the database.
     */
    private DataSourceBean2 dataBean = null;
    
    /**
     * Result cache keyed by the full SQL text and shared by every controller, because it is
     * static. The Commons Collections ReferenceMap default holds values softly, so the garbage
     * collector may drop entries; a missing entry only means the query runs again.
     */
    protected static Map queryResults = Collections.synchronizedMap(new ReferenceMap());
    
    /**
     * Number of results displayed on a single page of results.
     */
    protected int resultsPerPage = 20;
    /**
     * Number of pages that should be generated before showing the next/previous
     * links, when results are too large to show on a single page.
     */
    protected int pagesToDisplay = 10;
    /**
     * The name of the bean used to hold form data, typically this will be
     * something like addressBook or contract
     */
    protected String beanName = "searchBean";
    /**
     * The name of the class of the default query bean. Typically this will be
     * something like contract.ContractSearchBean
     */
    protected String beanClass = "com.garlemex.servlets.search.beans.SearchBean";
    /**
     * "Does this app require the user to log in?" defaults to false
     */
    protected boolean loginRequired = false;
    /**
     * Time before a cache is invalidated, measured in milliseconds
     */
    protected long cacheTimeout = -1;
    /**
     * Time that each cached query was last run
     */
    protected Map queryTimes = Collections.synchronizedMap(new ReferenceMap());
    /**
     * ORDER BY clauses indexed by the name of the bean attribute to sort on when
     * it is selected. Keys are attribute names like title or date, values are
     * clauses like ORDER BY upper(title) ASCDESC, where ASCDESC is replaced by
     * the sort direction. An entry with the key default should specify the
     * default sort order for queries.
     */
    protected HashMap sortClauses = new HashMap();


    // -- CONTROLLER ----------------------------------------------------------
    /**
     * Initializes the controller from the servlet init parameters.
     *
     * @param config
     * The ServletConfig object.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        log.debug(this.getClass().getName() + " -init");

        String jndiConnect = config.getInitParameter("jndi.database");
        log.debug("About to create DataSourceBean2 using: " + jndiConnect);
        generateDataBean(jndiConnect);

        try {
            log.debug("*** trying to load resultsPerPage");
            Integer pResultsPerPage = convertInteger(config.getInitParameter("resultsPerPage"), true);
            if (pResultsPerPage != null) {
                // Clamped to at least 1, so the divisions by resultsPerPage in dispatchNext and
                // dispatchPage can never divide by zero. For example, 0 or -5 becomes 1.
                resultsPerPage = Math.max(pResultsPerPage.intValue(), 1);
            }
            log.debug("*** loading resultsPerPage complete");
        } catch (AppException ae) {
            log.debug("", ae);
        }
        log.debug("*** done loading resultsPerPage=" + resultsPerPage);

        try {
            log.debug("*** trying to load PagesToDisplay");
            Integer pPagesToDisplay = convertInteger(config.getInitParameter("pagesToDisplay"), true);
            if (pPagesToDisplay != null) {
                // Clamped to at least 1, in the same way as resultsPerPage.
                pagesToDisplay = Math.max(pPagesToDisplay.intValue(), 1);
            }
            log.debug("*** loading pagesToDisplay complete");
        } catch (AppException ae) {
            log.debug("", ae);
        }
        log.debug("*** done loading pagesToDisplay=" + pagesToDisplay);

        // Boolean.valueOf gives true only for "true", ignoring case; a missing parameter gives
        // false.
        loginRequired = Boolean.valueOf(config.getInitParameter("loginRequired"));
        log.debug("Login required for search: " + loginRequired);

        String sCacheTimeout = config.getInitParameter("cacheTimeout");
        if (!Utils.isEmpty(sCacheTimeout)) {
            try {
                // Long.decode also accepts hex ("0x...") and octal (leading 0) input, so "60000"
                // is one minute but "010" is 8 ms. On a bad value the timeout stays at -1, which
                // means cached results never expire.
                cacheTimeout = Long.decode(sCacheTimeout);
                log.debug("Cache Timeout set to: " + cacheTimeout + " msec");
            } catch (NumberFormatException nfe) {
                log.warn("WARNING: Invalid number format supplied for cacheTimeout parameter");
            }
        }

        // Store this controller in the application scope for later reference
        application.setAttribute(config.getServletName(), this);
    }

    /**
     * Intercepts GET and POST calls and routes request based on the acton parameter.
     *
     * @param request
     * The HttpServletRequest object.
     * @param response
     * The HttpServletResponse object.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The action is read from the parameter named "acton"; forms must send that exact name.
        String action = request.getParameter("acton");
        log.debug("SearchController: ACTON: " + action);
        log.debug("REQUEST: " + request);
        log.debug("SESSION: " + request.getSession());
        logRequestParameters(request);
        logRequestAttributes(request);
        logSessionAttributes(request);

        String nextPage = VIEW_MAIN;   //-- Default page
        try {
            // Runs before any action, so a LoginException from any branch leads to VIEW_LOGIN
            // instead.
            checkLogin(request);

            if ("search".equals(action)) {
                nextPage = dispatchSearch(request, response);
            } else if ("next".equals(action)) {
                nextPage = dispatchNext(request, response);
            } else if ("previous".equals(action)) {
                nextPage = dispatchPrevious(request, response);
            } else if ("page".equals(action)) {
                nextPage = dispatchPage(request, response);
            } else if ("sort".equals(action)) {
                nextPage = dispatchSort(request);
            } else if ("download".equals(action)) {
                nextPage = dispatchDownload(request, response);
                // Download and PDF write the response body themselves. Returning here skips the
                // forward, which cannot be done once the response is committed.
                if (this.VIEW_DOWNLOAD.equals(nextPage)) {
                    return;
                }

            } else if ("pdf".equals(action)) {
                nextPage = dispatchPdf(request, response);
                if (this.VIEW_PDF.equals(nextPage)) {
                    return;
                }

            } else if ("reset".equals(action)) {
                nextPage = dispatchReset(request);

            } else // any other action runs a search
            {
            	// A missing or unknown action runs a search.
            	nextPage = dispatchSearch(request, response);
            }


        } catch (AccessException ae) {
            log.debug("", ae);
            nextPage = VIEW_ACCESS_DENIED;
        } catch (LoginException le) {
            log.debug("", le);
            nextPage = VIEW_LOGIN;
        }

        log.debug("Forwarding to: " + nextPage);
        // A dispatch method can return "NONE" to stop the forward.
        if (!VIEW_NONE.equals(nextPage)) {
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextPage);
            dispatcher.forward(request, response);
        }

    }

    /**
     * Checks to be sure that the user is logged in if loginRequired=true
     */
    @Override
    protected IUser checkLogin(HttpServletRequest request) throws LoginException {
        HttpSession session = request.getSession();
        IUser user = (IUser) session.getAttribute("user");

        // Only enforced when loginRequired is set; otherwise user may be null and is returned as
        // it is.
        if (loginRequired && (user == null || !user.isAuthenticated())) {
        	throw new LoginException("");
        }
        
        return user;
    }

    /**
     * Dispatch method that routes "search" requests.
     *
     * @param request
     * The HttpServletRequest object.
     * @param response
     * The HttpServletResponse object.
     */
    protected abstract String dispatchSearch(HttpServletRequest request, HttpServletResponse response)
            throws LoginException, AccessException;
    
    /**
     * Generates the query for a SearchBean.  This method needs to be reimplemented for each type of ISearchBean.
     */
    protected abstract void generateQuery(ISearchBean bean)
            throws AppException;

    /**
     * Dispatch method that routes "pdf" requests.
     *
     * @param request
     * The HttpServletRequest object.
     * @param response
     * The HttpServletResponse object.
     */
    protected String dispatchPdf(HttpServletRequest request, HttpServletResponse response)
            throws LoginException, AccessException {
         return this.VIEW_PDF;
    }

    /**
     * Dispatch method that routes "Reset" request.
     *
     * @param request
     * The HttpServletRequest object.
     */
    protected String dispatchReset(HttpServletRequest request)
            throws LoginException {
        log.debug("***** dispatchReset *****");
        String nextPage = VIEW_SEARCH;

        try {
            HttpSession session = request.getSession();
            // Replaces the session bean with a fresh beanClass instance, which drops its query,
            // page and sort. If instantiation fails, the old bean stays and an error message is
            // shown.
            ISearchBean bean = (ISearchBean) Class.forName(beanClass).newInstance();
            log.debug("ISearchBean: " + bean);
            session.setAttribute(beanName, bean);

        } catch (Exception e) {
            log.debug("", e);
            request.setAttribute("error_message", MSG_UNKNOWN_ERROR);
        }
  
        return nextPage;
    }

    /**
     * Dispatch method that routes "Download" request.
     *
     * @param request
     * The HttpServletRequest object.
     * @param response
     * The HttpServletResponse object.
     */
    protected String dispatchDownload(HttpServletRequest request, HttpServletResponse response)
            throws LoginException, AccessException {
        log.debug("***** dispatchDownload *****");
        String nextPage = VIEW_RESULTS;   // this will show the latest results

        try {
            HttpSession session = request.getSession();
            ISearchBean bean = (ISearchBean) session.getAttribute(beanName);
            if (bean == null) {
                throw new AppException(MSG_NO_SEARCH);
            }

 			// Passing the query String uses the private overload, so a bean with an empty query
 			// produces an empty GridList and an empty file.
 			GridList results = this.getResults(bean.getQuery());
            String tabData = results.toString("\t");
            
            // write the file contents to the output stream
            response.setContentType("text/tab-delimited");
            response.setHeader("Content-Disposition", "attachment; filename=results.tab;");
            PrintWriter output = response.getWriter();
            output.print(tabData);
            output.flush();
            // Tells service that the response has already been written.
            nextPage = this.VIEW_DOWNLOAD;

        } catch (AppException e) {
            log.debug("", e);
            request.setAttribute("error_message", e.getMessage());
        } catch (IOException ie) {
            log.debug("", ie);
            request.setAttribute("error_message", MSG_UNKNOWN_ERROR);
        }

  
        return nextPage;
    }

    /**
     * Dispatch method that routes "Sort" request.
     *
     * @param request
     * The HttpServletRequest object.
     */
    protected String dispatchSort(HttpServletRequest request)
            throws LoginException {
        log.debug("***** dispatchSort *****");
        String nextPage = VIEW_RESULTS;   // this will show the latest results

        try {
            HttpSession session = request.getSession();
        	ISearchBean bean = (ISearchBean) session.getAttribute(beanName);
            if (bean == null) {
                bean = (ISearchBean) Class.forName(beanClass).newInstance();
            }
            
            String sortBy = request.getParameter("sortBy");
            
            // sorting again on the same column flips the direction
            if (!Utils.isEmpty(sortBy) && sortBy.equals(bean.getSortBy())) {
            	// Choosing the same column again flips the direction: sortBy=title twice turns
            	// ascending into descending. Choosing a new column keeps the current direction.
            	bean.setSortAscending(!bean.getSortAscending());
            }
            
            // An empty sortBy is stored as it is, and getOrderByClause then falls back to the
            // "default" clause.
            bean.setSortBy(sortBy);
			// Rebuilds the query with the new ordering. The SQL text changes, so the results come
			// from a different cache entry.
			this.generateQuery(bean);
            session.setAttribute(beanName, bean);
        } catch (Exception e) {
            log.debug("", e);
            request.setAttribute("error_message", MSG_UNKNOWN_ERROR);
        }

  
        return nextPage;
    }

    /**
     * Dispatch method for requests to move the user to the next page in a multi-page
     * result set.
     *
     * @param request
     * The HttpServletRequest object.
     * @param response
     * The HttpServletResponse object.
     */    
    protected String dispatchNext(HttpServletRequest request, HttpServletResponse response)
            throws LoginException, AccessException {
        log.debug("***** dispatchNext *****");
        String nextPage = VIEW_RESULTS;   // this will show the latest results

        try {
            HttpSession session = request.getSession();
            log.debug(this.getClass().getName() + " Retrieving ISearchBean: " + beanName + " from session");
            ISearchBean bean = (ISearchBean) session.getAttribute(beanName);
            log.debug("ISearchBean: " + bean);
            if (bean == null || Utils.isEmpty(bean.getQuery())) {
                throw new AppException(MSG_NO_SEARCH);
            }

            GridList results = this.getResults(bean.getQuery());

            // This is the last valid zero-based page index: (45 - 1) / 20 = 2, so pages 0 to 2 are
            // valid, and (40 - 1) / 20 = 1. resultsPerPage is at least 1 after init.
            int numPages = (results.getNumRows() - 1) / resultsPerPage; // pages are 0 based
            // Capped at the last page index, so Next on the last page stays there.
            int next = Math.min(numPages, bean.getPage() + 1);
            
            //keep displaying the last page if there are no more results
            bean.setPage(next);

        } catch (AppException se) {
            log.debug("", se);
            request.setAttribute("error_message", se.getMessage());
            nextPage = this.VIEW_SEARCH;
        }

  
        return nextPage;
    }

    /**
     * Dispatch method for requests to move the user to a previous page in a multi-page
     * result set.
     *
     * @param request
     * The HttpServletRequest object.
     * @param response
     * The HttpServletResponse object.
     */
    protected String dispatchPrevious(HttpServletRequest request, HttpServletResponse response)
            throws LoginException, AccessException {
        log.debug("***** dispatchPrevious *****");
        String nextPage = VIEW_RESULTS;   // this will show the latest results

        try {
            HttpSession session = request.getSession();
            ISearchBean bean = (ISearchBean) session.getAttribute(beanName);
            if (bean == null || Utils.isEmpty(bean.getQuery())) {
                throw new AppException(MSG_NO_SEARCH);
            }

            // The results are not used here. The call only runs the query, or refreshes it if
            // expired, so the results page can read it from the cache.
            this.getResults(bean.getQuery());
            // Clamped at 0, so Previous on the first page stays there.
            int prev = Math.max(0, bean.getPage() - 1);
            bean.setPage(prev);

        } catch (AppException se) {
            log.debug("", se);
            request.setAttribute("error_message", se.getMessage());
            nextPage = VIEW_SEARCH;
        }

  
        return nextPage;
    }

    /**
     * Dispatch method for requests to move the user to a specific page in a multi-page
     * result set.
     *
     * @param request
     * The HttpServletRequest object.
     * @param response
     * The HttpServletResponse object.
     */
    protected String dispatchPage(HttpServletRequest request, HttpServletResponse response)
            throws LoginException, AccessException {
        log.debug("***** dispatchPage *****");
        String nextPage = VIEW_RESULTS;   // this will show the latest results

        try {
            HttpSession session = request.getSession();
            Integer page = convertInteger(request.getParameter("pageNum"));
            int setPage = page.intValue();

            ISearchBean bean = (ISearchBean) session.getAttribute(beanName);
            if (bean == null || Utils.isEmpty(bean.getQuery())) {
                throw new AppException(MSG_NO_SEARCH);
            }

            GridList results = this.getResults(bean.getQuery());
            int numPages = (results.getNumRows() - 1) / resultsPerPage; // pages are 0 based
            // An out-of-range pageNum leaves the current page unchanged and shows no error.
            boolean valid = 0 <= setPage && setPage <= numPages;
            if (valid) {
                bean.setPage(setPage);
            }

        } catch (AppException se) {
            log.debug("", se);
            request.setAttribute("error_message", se.getMessage());
            nextPage = VIEW_SEARCH;
        }

  
        return nextPage;
    }

    /**
     * Returns the ORDER BY SQL clause to be tacked on to the normal generateQuery
     * SQL for a SearchBean. Uses the sortBy attribute to lookup up the
     * appropriate string from the sortClauses table.
     */
    protected String getOrderByClause(ISearchBean bean) {
        if (sortClauses == null) {
            return "";
        }

        // A sortBy with no clause, including null or empty, falls back to the "default" entry. If
        // that is missing too, the null clause goes to Utils.noNulls.
        String orderByClause = (String)sortClauses.get(bean.getSortBy());
        if (Utils.isEmpty(orderByClause)) {
            orderByClause = (String)sortClauses.get("default");
        }

        String orderByDirection = bean.getSortAscending() ? " ASC" : " DESC";
        if (orderByClause != null) {
            // Substitutes the direction, which has a leading space: "ORDER BY upper(title)
            // ASCDESC" becomes "ORDER BY upper(title)  ASC". "ASCDESC" has no regex
            // metacharacters, so replaceAll matches it literally.
            orderByClause = orderByClause.replaceAll("ASCDESC", orderByDirection);
        }

        return Utils.noNulls(orderByClause);
    }

	/**
	 * Generates a database connection bean using the specified JNDI connect string
	 */
    protected void generateDataBean(String jndiConnect) {
        log.debug("com.garlemex.servlets.search.SearchController: Generating DataSourceBean2 using: " + jndiConnect);
        dataBean = new DataSourceBean2(jndiConnect);
        log.debug("   -DONE");
    }
    
    /**
     * Runs a query using an ISearchBean and returns a GridList of results.
     * 
     * @param ibean The ISearchBean to query against. The ISearchBean will query against the beanClass specified in web.xml if it is null.
     * @return A GridList of results
     * @throws AppException if there is an error while querying
     */
    public GridList getResults(ISearchBean ibean) throws AppException {

		try {
	      // A null bean is replaced by a new instance of the configured beanClass.
	      if (ibean == null) {
	      	ibean = (ISearchBean) Class.forName(beanClass).newInstance();
	      }
		} catch(Exception e) {
            log.debug("Exception instantiating ISearchBean", e);
            throw new AppException(MSG_UNKNOWN_ERROR);
		}
      
		String query = ibean.getQuery();
		// The query is only generated when the bean has none, so a query already stored is reused
		// as it is.
		if (Utils.isEmpty(query)) {
			generateQuery(ibean);
			query = ibean.getQuery();
		}
      
      return this.getResults(query);
    }
    
	private GridList getResults(String query) throws AppException {
		log.debug("getResults() QUERY:\n" + query);
      
		// An empty query returns an empty list without touching the database or the cache.
		if (Utils.isEmpty(query)) {
			return new GridList();
		}
		
        // use the results in the queryResults cache if present, else regenerate them
        GridList results = (GridList) queryResults.get(query);

        // see if the cache has expired
        if (cacheTimeout > -1) {
            // A timeout of -1 skips expiry entirely. Otherwise an entry is stale once lastUpdate +
            // cacheTimeout is before now: with 60000, a query last run at time t runs again after
            // t + 60000 ms.
            Long lastUpdate = (Long) queryTimes.get(query);
            log.debug("SearchController.getResults(): cache lastUpdate: " + lastUpdate + " current: " + System.currentTimeMillis());
            // No recorded time counts as expired.
            if (lastUpdate == null || lastUpdate + cacheTimeout < System.currentTimeMillis()) {
                log.debug("SearchController.getResults(): cache expired, updating table");
                results = generateResults(query);
            }
        }

        // Null when the query was never cached or the garbage collector dropped the soft value.
        if (results == null) {
            results = generateResults(query);
        } else {
            log.debug("RESULTS FROM CACHE: " + results);
        }

        return results;
    }

	/**
	 * Runs the query on this controller's data bean, one query at a time, and caches the result
	 * with its run time. A null result becomes an empty GridList, which is cached like any other
	 * result.
	 */
	private synchronized GridList generateResults(String query) {
		log.debug("generateResults() query: *" + query + "*");

		dataBean.setQuery(query);
		dataBean.executeQuery();
		GridList results = dataBean.getResults();
		if (results == null) {
		  results = new GridList();
		  log.debug("RESULTS RETURNED NULL FROM dataBean");
		}
		log.debug("NUM RESULTS FROM QUERY: " + results.getNumRows());
		log.debug("RESULTS FROM QUERY: " + results);
        // Store the results in the cache
        queryResults.put(query, results);
        // The timestamp is stored beside the result so getResults can test expiry.
        queryTimes.put(query, new Date().getTime());

		return results;
	}
      
    /**
     * Removes all cached search results for queries made using this controller.
     */
    public void clearCache() {
        // Swaps in a new map instead of clearing the old one. The map is static, so the cache is
        // emptied for every controller.
        queryResults = Collections.synchronizedMap(new ReferenceMap());
    }

    public int getResultsPerPage() {
        return resultsPerPage;
    }

    public int getPagesToDisplay() {
        return pagesToDisplay;
    }
}
