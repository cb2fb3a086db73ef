/*
 * Forwards requests whose servlet path is a registered vanity URL to the matching page. init loads
 * every VanityUrl row into a path-to-page-ID map and publishes this filter as the application
 * attribute VanityUrlFilter, so other code can call addVanityUrl and removeVanityUrl to keep the
 * map current. doFilter reads that shared map on each request.
 */
package com.garlemex.servlets.content;

import com.garlemex.servlets.BaseFilter;
import com.garlemex.servlets.content.model.VanityUrl;
import com.garlemex.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.exolab.castor.jdo.Database;
import org.exolab.castor.jdo.OQLQuery;
import org.exolab.castor.jdo.PersistenceException;
import org.exolab.castor.jdo.QueryResults;

/**
 * This filter performs the following functions:
 * 
 * Forward "Vanity" URLs to requested pages
 */
public class VanityUrlFilter extends BaseFilter implements Filter 
{
    Logger log = Logger.getLogger(this.getClass());
   
    /**
     * Synchronized because request threads read the map while add and remove calls can change it
     * at the same time.
     */
    private Map vanityUrls = Collections.synchronizedMap(new HashMap(128));
    
    public void init(FilterConfig config) throws ServletException 
    {
        super.init(config);
        Database db = null;
        try 
        {
            db = getJDODatabase();
            db.begin();
            OQLQuery oql = db.getOQLQuery(" SELECT v FROM com.garlemex.servlets.content.model.VanityUrl v ");
            QueryResults results = oql.execute(Database.ReadOnly);
            while (results.hasMore()) {
                VanityUrl v = (VanityUrl)results.next();
                // If two rows share a vanity URL, the one read later replaces the earlier page ID.
                vanityUrls.put(v.getVanityUrl(), v.getPageId());
            }
            
        } catch (PersistenceException p) {
            // A load failure is only logged; the filter still registers, and paths with no entry
            // pass through.
            log.debug("Unable to load vanity URLs hash from database", p);
        } finally {
            closeJDODatabase(db);
        }
        
        application.setAttribute("VanityUrlFilter", this);
    }
  
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException 
    {
        //forward vanity URLs matching Page IDs
       String requestUrl = ((HttpServletRequest)request).getServletPath();
       log.debug("REQUEST URL: " + requestUrl);
       
       // Lookup is an exact match on the servlet path: with "/about" mapped to 42, a request for
       // /about is forwarded to /page/42 and the rest of the chain is skipped.
       Integer pageId = (Integer)vanityUrls.get(requestUrl);
       log.debug("PAGE ID:     " + pageId);
       if (pageId != null) {
           RequestDispatcher rd = request.getRequestDispatcher("/page/" + pageId);
           rd.forward(request, response);
       } else {
           // pass through the request
           chain.doFilter(request, response);
       }
    }
    
    public void addVanityUrl(String vanityUrl, Integer pageId) {
        // Empty vanity URLs are ignored; a null pageId is stored but acts like no mapping, since
        // doFilter passes through on null.
        if (!Utils.isEmpty(vanityUrl)) {
            vanityUrls.put(vanityUrl, pageId);
        }
    }
    
    public void removeVanityUrl(String vanityUrl) {
        if (!Utils.isEmpty(vanityUrl)) {
            vanityUrls.remove(vanityUrl);
        }
    }
}
