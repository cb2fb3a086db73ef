/*
 * Moves plain HTTP requests onto HTTPS by redirecting them to the same host, path and query string
 * under the https scheme, while requests judged secure go on through the chain. A request counts
 * as secure when the container reports it so, or, when TLS ends at a proxy, when a configured
 * header holds a configured value. The port and the header pair come from init parameters read
 * once in init.
 */
package com.garlemex.servlets;

import com.garlemex.util.Utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class SecureFilter implements Filter {
    Logger log = Logger.getLogger(this.getClass());

    public static final String STD_HTTP_PORT = "80";

    public static final String STD_HTTPS_PORT = "443";
    private String httpPort = null;
    private String httpsPort = null;
    private String httpsHeaderName = null;
    private String httpsHeaderValue = null;
    private FilterConfig config = null;

    public void init(FilterConfig config) throws ServletException {
        this.config = config;
        // Check init parameters for non-standard HTTP and HTTPS port values
        httpPort = config.getInitParameter("http.port");
        if (httpPort == null) {
            httpPort = STD_HTTP_PORT;
        }
        httpsPort = config.getInitParameter("https.port");
        // Without an https.port parameter the standard port is assumed, which leaves the port out
        // of the redirect URL.
        if (httpsPort == null) {
            httpsPort = STD_HTTPS_PORT;
        }

        //for NGINX or any other proxy server that uses non-standard SSL headers
        httpsHeaderName = config.getInitParameter("https.headername");
        // Both header parameters may be absent; an empty or null header name turns off the header
        // check in isSecure.
        httpsHeaderValue = config.getInitParameter("https.headervalue");
        log.debug("headerName: " + httpsHeaderName + " headerValue: " + httpsHeaderValue);
    }

    public void destroy() {
        this.config = null;
    }

    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) throws ServletException,
            IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        //if we aren't using a secure connection
        if (!isSecure(request)) {

            // Determine query string and request params
            String vQueryString = request.getQueryString();
            String vServer = request.getServerName();

            // Determine original request URI, preferring the URI
            // recorded by a RequestDispatcher forward.
            String vPageUrl = (String) request.getAttribute("javax.servlet.forward.request_uri");
            // After a forward, getRequestURI gives the forwarded target, so the URI the client
            // first asked for is taken from the forward attribute when it is present.
            if (Utils.isEmpty(vPageUrl)) {
                vPageUrl = request.getRequestURI();
            }

            // Force redirect to HTTPS equivalent page.
            StringBuffer vRedirect = new StringBuffer("");
            vRedirect.append("https://");
            if ((httpsPort == null) || (httpsPort.trim().length() == 0) || httpsPort.equals(STD_HTTPS_PORT)) {
                vRedirect.append(vServer + vPageUrl);
            } else {
                vRedirect.append(vServer + ":" + httpsPort + vPageUrl);
            }
            if (vQueryString != null) {
                vRedirect.append("?");
                vRedirect.append(vQueryString);
            }
            log.debug("attempting to redirect to: " + vRedirect);
            ((HttpServletResponse) response).sendRedirect(vRedirect.toString());
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Examines a ServletRequest and returns TRUE if the request came 
     * in through SSL.
     * 
     * @return TRUE if secure, FALSE if not secure
     */
    private boolean isSecure(HttpServletRequest request) {
        log.debug("SecureTag.isSecure() called...");

        // The container's own flag is checked first; the proxy header is consulted only for
        // requests the container sees as plain HTTP.
        if (request.isSecure()) {
            log.debug("Connection secure according to ServletRequest");
            return true;
        }

        boolean secure = false;
        if (!Utils.isEmpty(httpsHeaderName)) {
            String headerValue = request.getHeader(httpsHeaderName);
            log.debug("headerValue      = " + headerValue);
            log.debug("httpsHeaderValue = " + httpsHeaderValue);

            if (!Utils.isEmpty(headerValue)) {
                log.debug("EQUAL: " + headerValue.contains(httpsHeaderValue));
                // Matching is by substring, not equality: with a configured value "https", a
                // header value "https,http" also counts as secure.
                secure = headerValue.contains(httpsHeaderValue);
            }
        }
        log.debug("Connection secure = " + secure);
        return secure;
    }
}
