/*
 * Stand-in for the sign-in service, which is not part of this code: the login view posts
 * username and password here; a User with that username and password is loaded, marked
 * authenticated and put in the session as "user", and the browser goes on to nextPage.
 */
package com.garlemex.login;

import com.garlemex.login.model.User;
import com.garlemex.servlets.BaseServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.exolab.castor.jdo.Database;
import org.exolab.castor.jdo.OQLQuery;
import org.exolab.castor.jdo.PersistenceException;
import org.exolab.castor.jdo.QueryResults;

public class SignInStandIn extends BaseServlet {

    Logger log = Logger.getLogger(this.getClass());

    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String nextPage = request.getParameter("nextPage");
        User user = null;
        Database db = null;
        try {
            db = getJDODatabase();
            db.begin();
            OQLQuery oql = db.getOQLQuery(" SELECT u FROM " + User.class.getName() + " u WHERE u.username = $1 ");
            oql.bind(request.getParameter("username"));
            QueryResults results = oql.execute(Database.ReadOnly);
            if (results.hasMore()) {
                user = (User) results.next();
            }
        } catch (PersistenceException pe) {
            log.debug("", pe);
        } finally {
            closeJDODatabase(db);
        }

        if (user == null || user.getPassword() == null || !user.getPassword().equals(request.getParameter("password"))) {
            request.setAttribute("error_message", MSG_INVALID_PASSWORD);
            request.setAttribute("nextPage", nextPage);
            getServletContext().getRequestDispatcher(VIEW_LOGIN).forward(request, response);
            return;
        }
        user.setAuthenticated(true);
        request.getSession().setAttribute("user", user);
        response.sendRedirect(nextPage != null && nextPage.startsWith("/") ? nextPage : "/");
    }
}
