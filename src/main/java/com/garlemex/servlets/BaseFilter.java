/*
 * Gives filters the same JDO setup as the servlets. init reads the mapping file and database name
 * from init parameters, loads the configuration only when that name is not yet registered, and
 * keeps a JDOManager for getJDODatabase. init must run before a database is opened, since jdo
 * stays null until then.
 */
package com.garlemex.servlets;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.castor.jdo.engine.DatabaseRegistry;
import org.exolab.castor.jdo.Database;
import org.exolab.castor.jdo.DatabaseNotFoundException;
import org.exolab.castor.jdo.JDOManager;
import org.exolab.castor.jdo.PersistenceException;

/**
 * Base class for filters that use the JDO database, opened the way BaseServlet opens it: from
 * WEB-INF/etc/database.xml (or the database.xml init parameter) and the database named by the
 * database.name init parameter, "database" by default.
 */
public abstract class BaseFilter implements Filter {

    static Logger log = Logger.getLogger("com.garlemex.servlets.BaseFilter");

    //web app context
    protected ServletContext application;

    protected JDOManager jdo;

    public void init(FilterConfig config) throws ServletException {
        application = config.getServletContext();
        try {
            String databaseFile = config.getInitParameter(BaseServlet.DATABASE_FILE);
            // DATABASE_FILE serves both as the name of the init parameter and as the default file
            // name.
            if (databaseFile == null) databaseFile = BaseServlet.DATABASE_FILE;
            String databaseName = config.getInitParameter("database.name");
            if (databaseName == null) databaseName = "database";

            // Checking the registry first means the configuration is loaded once per database
            // name, however many filters start.
            if (!DatabaseRegistry.isDatabaseRegistred(databaseName)) {
                JDOManager.loadConfiguration(application.getResource("/" + BaseServlet.WEB_INF_DIR
                    + BaseServlet.ETC_DIR + databaseFile).toString());
            }
            jdo = JDOManager.createInstance(databaseName);
            log.debug("JDO: " + jdo);
        } catch (Exception e) {
            log.debug("", e);
            // Any failure aborts filter start-up, including a missing resource, whose null URL
            // fails at toString.
            throw new ServletException(e);
        }
    }

    public Database getJDODatabase() throws DatabaseNotFoundException, PersistenceException {
        return jdo.getDatabase();
    }

    public static void closeJDODatabase(Database db) {
        BaseServlet.closeJDODatabase(db);
    }

    public void destroy() {
    }
}
