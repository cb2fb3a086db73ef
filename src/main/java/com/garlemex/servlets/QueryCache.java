package com.garlemex.servlets;

import com.garlemex.database.DataSourceBean2;
import com.garlemex.util.GridList;
import com.garlemex.util.TimeoutError;
import com.garlemex.util.Timer;
import com.garlemex.util.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.log4j.Logger;

/**
 * Executes database queries and caches their results. Use
 * for data that changes infrequently.
 * 
 */
public class QueryCache extends HttpServlet {

    /**
     * Logger per instance.
     */
    Logger log = Logger.getLogger(this.getClass());
    
    /**
     * JNDI information for connecting to the database.
     */
    protected String jndiConnect = "";
    
    /**
     * Stores query response objects. The query string
     * is the key. The object is a GridList. 
     */
    protected Map queries = Collections.synchronizedMap(new ReferenceMap());
    
    protected ServletContext application;
    
    /**
     * Used when get() is called without a timeout; -1 disables expiry.
     */
    protected long defaultCacheTimeout = -1;
    
    /**
     * Keeps track of when the queries were executed
     */
    protected Map queryTimes = Collections.synchronizedMap(new ReferenceMap());
    
    /**
     * Initializes the servlet.
     */
    public void init(ServletConfig config) throws ServletException {
        log.debug("com.garlemex.servlets.QueryCache: Initializing");
        super.init(config);

        jndiConnect = config.getInitParameter("jndi.database");
        log.debug("JNDI Connect: " + jndiConnect);
        if (Utils.isEmpty(jndiConnect)) {
            throw new ServletException("Unable to initialize Lists servlet -No JNDI connect info specified");
        }

        String name = config.getInitParameter("app.name");
        if (Utils.isEmpty(name)) {
            // Without app.name this registers under "lists", the same attribute name Lists uses by
            // default; the later init overwrites the earlier.
            name = "lists";
        }
        log.debug("Placing Lists in context as: " + name);
        application = getServletContext();
        application.setAttribute(name, this);

        String sCacheTimeout = config.getInitParameter("cacheTimeout");
        if (!Utils.isEmpty(sCacheTimeout)) {
            try {
                // Long.decode accepts hex and octal forms. A bad value is logged and leaves -1.
                defaultCacheTimeout = Long.decode(sCacheTimeout).longValue();
                log.debug("Cache Timeout set to: " + defaultCacheTimeout + " msec");
            } catch (NumberFormatException nfe) {
                log.warn("WARNING: Invalid number format supplied for cacheTimeout parameter");
            }
        }
    }

    /**
     * Generates a DataSourceBean2 using the JNDI connect info
     */
    protected DataSourceBean2 generateDataBean() {
        log.debug("Generating DataSourceBean2 using: " + jndiConnect);
        return new DataSourceBean2(jndiConnect);
    }

    /**
     * Executes an SQL Query and caches the result.
     * 
     * @param query SQL query as a String
     * @return GridList
     */
    private GridList generateTable(String query) {
        // Get result data from database
        DataSourceBean2 dataBean = generateDataBean();
        dataBean.setQuery(query);
        dataBean.executeQuery();
        GridList output = dataBean.getResults();

        // Place data in "Lists" storage
        queries.put(query, output);
        // Epoch milliseconds, read back as a Long for the expiry check.
        queryTimes.put(query, new Date().getTime());

        return output;
    }

    /**
     * Removes the cached result for the specified query, so it is
     * reloaded from the database on next access.
     * 
     * @param query SQL query as a String
     */
    public void update(String query) {
        queries.remove(query);
        queryTimes.remove(query);
    }

    /**
     * Gets the result for the specified query, using the default
     * cache timeout.
     * 
     * @param query SQL query as a String
     * @return GridList
     */
    public GridList get(String query) {
        return get(query, defaultCacheTimeout);
    }

    /**
     * Gets the result for the specified query. The query passed is
     * the cache key; the query is re-executed if it is not cached or
     * the cached result is older than the timeout.
     * 
     * @param query SQL query as a String
     * @param cacheTimeout cache timeout in milliseconds; -1 disables expiry
     * @return GridList
     */
    public GridList get(String query, long cacheTimeout) {
        // Values are held softly, so a cached result may disappear and be reloaded.
        GridList list = (GridList) queries.get(query);
        
        try {
            //if query runs for 10 seconds then abort
            Timer timer = new Timer(10000);
            timer.start();
    
            // Check for timeout
            if (cacheTimeout > -1) {
                Long lastUpdate = (Long) queryTimes.get(query);
                log.debug("QueryCache.get(): cache lastUpdate: " + lastUpdate + " current: " + System.currentTimeMillis());
                if ((lastUpdate == null) || ((lastUpdate.longValue() + cacheTimeout) < System.currentTimeMillis())) {
                    log.debug("QueryCache.get(): cache expired, updating table");
                    list = generateTable(query);
                }
            }
            
            // Update table if necessary
            if (list == null) {
                log.debug("Lists.get(): query not found, updating table");
                list = generateTable(query);
            }
            
        } catch (TimeoutError te) {
            // After a timeout the previously cached result, stale or null, is returned.
            log.debug("Query timed out", te);
        }
        
        return list;  
    }

}
