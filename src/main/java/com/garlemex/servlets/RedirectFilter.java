/*
 * Sends every request whose servlet path differs from the configured url parameter to that url,
 * and lets only requests already at that path through the chain. A url starting with "/" is
 * reached by a server-side forward inside this application; any other value becomes an HTTP
 * redirect sent to the client.
 */
package com.garlemex.servlets;

import com.garlemex.util.Utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class RedirectFilter implements Filter {
    Logger log = Logger.getLogger(this.getClass());

    private String redirectUrl = "";
    private FilterConfig config = null;

    public void init(FilterConfig config) throws ServletException {
        this.config = config;
        // The url parameter is required and init fails without it, so doFilter can rely on
        // redirectUrl being non-empty.
        this.redirectUrl = config.getInitParameter("url");
        if (Utils.isEmpty(redirectUrl)) {
            throw new ServletException("Unable to instantiate RedirectFilter: URL not specified");
        }
    }

    public void destroy() {
        this.config = null;
    }

    public void doFilter(ServletRequest request, ServletResponse response, 
                         FilterChain chain) throws ServletException, IOException {
        String requestUrl = ((HttpServletRequest) request).getServletPath();
        log.debug("RedirectFilter.doFilter REQUEST URL: " + requestUrl);
        log.debug("                       REDIRECT URL: " + redirectUrl);

        // if destination URL doesn't match the request URL then redirect
        if (!redirectUrl.equals(requestUrl)) {
            //do forward if on the same path
            if (redirectUrl.startsWith("/")) {
                // Example: with url "/closed.jsp", a request for "/home.jsp" is forwarded there
                // and the browser address stays unchanged.
                RequestDispatcher rd = request.getRequestDispatcher(redirectUrl);
                rd.forward(request, response);
            } else {
                //do redirect for different paths
                ((HttpServletResponse) response).sendRedirect(redirectUrl);
            }
        } else {
            // Only an exact path match reaches here, which stops the target page itself from being
            // redirected again.
            chain.doFilter(request, response);
        }
    }
}
