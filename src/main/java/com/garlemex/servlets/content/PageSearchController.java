/*
 * Builds the SQL text for a keyword search over pages and keeps it in a search bean held in the
 * session. dispatchSearch copies the keywords parameter and the session user into a new
 * PageSearchBean. generateQuery then assembles the query from a keywords clause, an access clause
 * and an ORDER BY clause, and the bean is saved under beanName for the results view. Any failure
 * while building the query arrives as an AppException, which returns the search view with its
 * message instead.
 */
package com.garlemex.servlets.content;

import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.login.model.IUser;
import com.garlemex.servlets.AppException;
import com.garlemex.servlets.content.beans.PageSearchBean;
import com.garlemex.servlets.search.SearchController;
import com.garlemex.servlets.search.beans.ISearchBean;
import com.garlemex.util.DbUtils;
import com.garlemex.util.Utils;

import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This controller handles all the business logic for search assets.
 */
public class PageSearchController extends SearchController 
{
	Logger log = Logger.getLogger(this.getClass());
    
    //define possible ORDER BY values and their SQL equivalents
    private static final HashMap sortClauses = new HashMap(10); 
    /**
     * Only the default entry exists, so any sort key other than default looks up null and is
     * replaced by relevance order.
     */
    static
    {
        sortClauses.put("default", "SCORE(10) DESC");
    }
    
    /**
     * super.init runs first, then the bean name, bean class and view paths are set; the main and
     * search views share one JSP, so a failed search reopens the same form.
     */
    public void init(ServletConfig config) throws ServletException 
    {
        super.init(config);
               
        beanName = "pageSearchBean"; 
        beanClass = "com.garlemex.servlets.content.beans.PageSearchBean";

        VIEW_MAIN = "/pageSearch/index.jsp";
        VIEW_SEARCH = "/pageSearch/index.jsp";
        VIEW_RESULTS = "/pageSearch/results.jsp";
    }
     
    /**
     * Perform the requested search
     */
    protected String dispatchSearch(HttpServletRequest request, HttpServletResponse response)throws LoginException, AccessException 
    {
    	log.debug("***** dispatchSearch *****");
    	String nextPage = VIEW_RESULTS;
        HttpSession session = request.getSession();
        try 
        {
            //create and configure search bean
        	PageSearchBean bean = new PageSearchBean();
            String keywords = request.getParameter("keywords");
            IUser user = (IUser)session.getAttribute("user");           
            bean.setKeywords(keywords);
            bean.setUser(user);
            // The query is built before the bean is stored, so if generateQuery throws, the
            // session keeps its previous bean and the request goes to VIEW_SEARCH.
            generateQuery(bean);
            session.setAttribute(beanName, bean);
        } catch (AppException se) { //search exception
            log.debug("", se);
            request.setAttribute("error_message", se.getMessage());
            nextPage = VIEW_SEARCH;
        }
        return nextPage;
    }
    
    /**
     * Generate the SQL Query for this search from the search criteria in the SearchBean
     */
    protected void generateQuery(ISearchBean ibean) throws AppException {
    	
    	try 
    	{	
            PageSearchBean bean = (PageSearchBean)ibean;
            
            String keywords = bean.getKeywords();

    		//generate KEYWORDS clause
    		StringBuffer keywordsClause = new StringBuffer(100);
    		if (!Utils.isEmpty(keywords)) {
    			// Each whitespace-separated token becomes $token% and tokens are joined by commas;
    			// for keywords "red car" the clause is AND CONTAINS(st.content, '$red%, $car%',
    			// 10)>0, and the label 10 is what SCORE(10) in the select list and ORDER BY refer
    			// to.
    			keywordsClause.append(" AND CONTAINS(st.content, '");
    			StringTokenizer st = new StringTokenizer(keywords);
    			while (st.hasMoreTokens()) {
    			    String keyword = st.nextToken();
                    keywordsClause.append("$" + DbUtils.escape(keyword) + "%");
                    if (st.hasMoreTokens())
                        keywordsClause.append(", ");
    			}
    			
    			keywordsClause.append("', 10)>0 ");
    		}
    		
            //generate ACCESS clause
            IUser user = bean.getUser();
    		
            StringBuffer accessClause = new StringBuffer();
           
            // A missing user, a user without an ID or an unauthenticated user sees only pages
            // whose login_reqd_tf is 'F'; otherwise no access condition is added.
            if ((user == null) || (user.getId() == null) || !user.isAuthenticated()) {
                accessClause.append(" AND p.login_reqd_tf = 'F' "); //don't show non-public pages			
    		}
             
    		//generate ORDER BY clause
            // A null or unknown sortBy finds nothing in the map and falls back to "default".
            String orderByClause = (String)sortClauses.get(bean.getSortBy());
            if (Utils.isEmpty(orderByClause))
                orderByClause = (String)sortClauses.get("default");
            
            String query = 
                " SELECT p.page_id, p.name, p.link, substr(strip_long_html(p.content), 0, 100) AS content, " +  
                " SCORE(10) AS score, TO_CHAR(p.content_date, 'MM/DD/YYYY') AS contentDate " + 
                " FROM nav_page p, nav_page_search_text st " +
                " WHERE p.page_id = st.page_id " +
                keywordsClause.toString() + accessClause.toString() + 
                " ORDER BY " + orderByClause;

    		bean.setQuery(query);  
    	}
    	catch (Exception e)
    	{
    		// Any exception, including a ClassCastException from a bean that is not a
    		// PageSearchBean, is logged and replaced by an AppException carrying only
    		// MSG_UNKNOWN_ERROR.
    		log.info("generateQuery(): Error casting ISearchBean", e);
    	    throw new AppException(MSG_UNKNOWN_ERROR);
    	}   	
	}  	
}
