/*
 * Serves stylesheets minified by the YUI CssCompressor in place of the static files. The filter
 * reads the requested resource from the servlet context, compresses it, caches the text by servlet
 * path and writes it as text/css without calling the rest of the chain. Any exception instead
 * hands the request to the chain unchanged. Later requests for the same path are answered from the
 * cache.
 */
package com.garlemex.servlets;

import com.garlemex.util.Utils;
import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.log4j.Logger;

public class MinifyCSSFilter implements Filter {
	
    Logger log = Logger.getLogger(this.getClass());
	private ServletContext application = null;
	/**
	 * Static, so every instance of the filter shares one cache; the default ReferenceMap holds
	 * values softly, so the garbage collector may clear them under memory pressure, after which
	 * the stylesheet is minified again.
	 */
	private static Map cache = Collections.synchronizedMap(new ReferenceMap());
	
	public void init(FilterConfig config) throws ServletException {
		log.debug("MinifyCSSFilter.init()");
		application = config.getServletContext();
		if (application == null) {
			throw new ServletException("Unable to initialize MinifyCSSFilter: ServletContext unavailable.");
		}
	}

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        
        // A null URL from getResource, a read failure or a compressor error all end in the catch
        // below, so the client still gets the unminified file from the chain.
        try {
	    	//get the requested URL
	        String location = ((HttpServletRequest) request).getServletPath();
	        log.debug("doFilter: " + location);
	        
	        //try to get the minified stylesheet from the cache
	        String minifiedCss = (String) cache.get(location);
	        
	        //if the CSS stylesheet hasn't been cached
	        if (Utils.isEmpty(minifiedCss)) {
	        	// An empty string is not told apart from a miss, so a stylesheet that minifies to
	        	// nothing is reread and recompressed on every request.
	        	log.debug("Minifying CSS: " + location);
	        	
		        //get the CSS stylesheet file
		        URL url = application.getResource(location);
	
		        // open url for reading
		        URLConnection connection = url.openConnection();
		        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	
		        // minify the CSS
		        StringWriter writer = new StringWriter();
		        CssCompressor compressor = new CssCompressor(in);
		        // A line break position of -1 keeps the whole output on one line.
		        compressor.compress(writer, -1);
		        in.close();
		        minifiedCss = writer.toString();
		        
		        //store the minified CSS in the cache
		        cache.put(location, minifiedCss);
	        
		        log.debug("MINIFIED: " + minifiedCss);
	        }
	        
	        //return the minified CSS
	        response.setContentType("text/css");
	        PrintWriter out = response.getWriter();
	        out.write(minifiedCss);
	        out.flush();
	        
        } catch (Exception e) {
        	//could not minify CSS stylesheet, keep going
        	chain.doFilter(request, response);
        }
    }

	public void destroy() {
		application = null;
	}
	
}
