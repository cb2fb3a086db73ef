package com.garlemex.servlets;

import com.garlemex.database.TableDataSourceBean;
import com.garlemex.util.OrderedTable;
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
 * Loads list data from the database
 * 
 */
public final class Lists extends HttpServlet {

    /**
     * Logger per instance, named after the runtime class.
     */
    Logger log = Logger.getLogger(this.getClass());
    
    /**
     * JNDI information for connecting to the database.
     */
    protected String jndiConnect = "";
    
    /**
     * Stores query response objects. The query string
     * is the key. The object is an OrderedTable. 
     */
    protected Map queries = Collections.synchronizedMap(new ReferenceMap());
    
    protected ServletContext application;
    
    /**
     * Cache timeout in milliseconds; -1 disables expiry.
     */
    protected long cacheTimeout = -1;
    
    /**
     * Keeps track of when the queries were executed
     */
    protected Map queryTimes = Collections.synchronizedMap(new ReferenceMap());
    
    /**
     * Initializes the servlet.
     */
    public void init(ServletConfig config) throws ServletException {
        log.debug("com.garlemex.servlets.Lists: Initializing");
        super.init(config);

        // The data source is required; init fails without it, so get() always has a data source to
        // query.
        jndiConnect = config.getInitParameter("jndi.database");
        log.debug("JNDI Connect: " + jndiConnect);
        if (Utils.isEmpty(jndiConnect)) {
            throw new ServletException("Unable to initialize Lists servlet -No JNDI connect info specified");
        }

        // Registers this servlet as a context attribute under app.name, or "lists" by default, so
        // pages can look it up and call get().
        String name = config.getInitParameter("app.name");
        if (Utils.isEmpty(name)) {
            name = "lists";
        }
        log.debug("Placing Lists in context as: " + name);
        application = getServletContext();
        application.setAttribute(name, this);

        String sCacheTimeout = config.getInitParameter("cacheTimeout");
        if (!Utils.isEmpty(sCacheTimeout)) {
            try {
                // Long.decode also accepts hex ("0x..") and leading-zero octal, e.g. "60000" means
                // one minute. A bad value is logged and leaves -1, so entries never expire.
                cacheTimeout = Long.decode(sCacheTimeout).longValue();
                log.debug("Cache Timeout set to: " + cacheTimeout + " msec");
            } catch (NumberFormatException nfe) {
                log.warn("WARNING: Invalid number format supplied for cacheTimeout parameter");
            }
        }
    }

    /**
     * Clears all cached lists so they are reloaded on next access
     */
    protected void generateLists() {
        // Fresh maps are swapped in rather than cleared.
        queries = Collections.synchronizedMap(new ReferenceMap());
        queryTimes = Collections.synchronizedMap(new ReferenceMap());
    }

    /**
     * Generates a TableDataSourceBean using the JNDI connect info
     */
    protected TableDataSourceBean generateDataBean() {
        log.debug("com.garlemex.servlets.Lists: Generating TableDataSourceBean using: " + jndiConnect);
        return new TableDataSourceBean(jndiConnect);
    }

    /**
     * Takes an SQL Query and generates a list from the result.
     * Adds the returned list to the list of available lists. 
     * 
     * @param query SQL query as a String
     * @return OrderedTable
     */
    private OrderedTable generateTable(String query) {
        return generateTable(query, null);
    }

    /**
     * Takes an SQL Query and generates a list from the result.
     * Adds the returned list to the list of available lists.
     * Then, adds a default element at the top of the list which
     * is labeled with default element passed.
     * 
     * @param query SQL query as a String
     * @param defaultElement a String to include as the first element
     */
    private OrderedTable generateTable(String query, String defaultElement) {
        // Get result data from database
        TableDataSourceBean dataBean = generateDataBean();
        dataBean.setQuery(query);
        dataBean.executeQuery();
        OrderedTable output = dataBean.getQueryResult();

        // The bean's result is cloned before the default element is inserted, and the copy with
        // the default is what gets cached.
        if (!Utils.isEmpty(defaultElement)) {
            output = (OrderedTable) output.clone();
            output.putAt("", defaultElement, 0);
        }

        // Place data in "Lists" storage
        queries.put(query, output);
        // Epoch milliseconds. get() reads this back as a Long for the expiry check.
        queryTimes.put(query, new Date().getTime());

        return output;
    }

    /**
     * Updates all available lists with the latest database queries
     */
    public void update() {
        generateLists();
    }

    /**
     * Removes the cached list for the specified query, so it is
     * reloaded from the database on next access.
     * 
     * @param query SQL query as a String
     */
    public void update(String query) {
        queries.remove(query);
        queryTimes.remove(query);
    }

    /**
     * Gets the list for the specified query, without a default element.
     * 
     * @param query SQL query as a String
     * @return OrderedTable
     */
    public OrderedTable get(String query) {
        return get(query, null);
    }

    /**
     * The query passed is the key to lookup the list columns.
     * The list returned has the first element labeled with the
     * blank key "".
     * 
     * @param query SQL query as a String
     * @param defaultElement a String to include as the first element
     * @return OrderedTable
     */
    public OrderedTable get(String query, String defaultElement) {
        // ReferenceMap's default constructor keeps values softly, so a cached table can vanish
        // under memory pressure. A null here just triggers a reload.
        OrderedTable list = (OrderedTable) queries.get(query);

        // Check for timeout
        if (cacheTimeout > -1) {
            Long lastUpdate = (Long) queryTimes.get(query);
            log.debug("Lists.get(): cache lastUpdate: " + lastUpdate + " current: " + System.currentTimeMillis());
            // A missing timestamp always reloads. Otherwise it reloads once the age exceeds the
            // timeout, e.g. stored at 1000 with timeout 60000 reloads after 61000; timeout 0
            // reloads on any later millisecond.
            if ((lastUpdate == null) || ((lastUpdate.longValue() + cacheTimeout) < System.currentTimeMillis())) {
                log.debug("Lists.get(): cache expired, updating table");
                list = generateTable(query);
            }
        }
        
        // Update table if necessary
        if (list == null) {
            log.debug("Lists.get(): query not found, updating table");
            list = generateTable(query);
        }
        
        if (!Utils.isEmpty(defaultElement)) {
            // The clone keeps the shared cached table unchanged. The default sits at index 0 with
            // key "".
            OrderedTable output = (OrderedTable) list.clone();
            output.putAt("", defaultElement, 0);
            return output;
        } else {
            return list;
        }
    }

    /**
     * Returns this servlet's info
     */
    public String getServletInfo() {
        return "Cache for DB-generated lists";
    }

    /**
     * Destroys this servlet and all stored elements
     */
    public void destroy() {
        log.debug("Lists: terminating");
        // The maps are nulled here, so this instance must not serve get() or update() after
        // destroy.
        queries.clear();
        queries = null;

        queryTimes.clear();
        queryTimes = null;

        super.destroy();
    }

}
