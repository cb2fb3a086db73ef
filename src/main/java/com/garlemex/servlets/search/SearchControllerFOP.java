package com.garlemex.servlets.search;

import com.garlemex.login.AccessException;
import com.garlemex.login.LoginException;
import com.garlemex.servlets.AppException;
import com.garlemex.servlets.search.beans.ISearchBean;
import com.garlemex.util.GridList;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Options;
import org.apache.fop.configuration.Configuration;
import org.apache.log4j.Logger;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.XMLException;
import org.xml.sax.InputSource;

/**
 * <code>SearchController</code> that can render search results to PDF
 * using Castor and FOP.
 */
public abstract class SearchControllerFOP extends SearchController {
    
    // -- DATA ----------------------------------------------------------------

    /**
     * Handle for log4j.
     */
    Logger log = Logger.getLogger(getClass());
    
    // -- CONSTANTS -----------------------------------------------------------
    
    /**
     * User message used to inform the screen that it could not render the page because no object is present.
     */
    protected static final String MSG_NO_OBJECT = "This page cannot be rendered without an object to output to PDF.";
    /**
     * User message used to inform the screen that it could not render the page because no style sheet is present.
     */
    protected static final String MSG_NO_STYLE = "This page cannot be rendered without a valid style sheet.";
    
    // -- PDF ------------------------------------------------------------------

    /**
     * Dispatch method that routes "pdf" requests.
     *
     * @param request
     * The HttpServletRequest object.
     * @param response
     * The HttpServletResponse object.
     * @param xslFile
     * The XSL-FO style sheet used to render the results.
     * @param userConfig
     * Path to an optional FOP user configuration file.
     */
    protected String dispatchPdf(HttpServletRequest request, HttpServletResponse response, 
    		String xslFile, String userConfig)
        throws LoginException, AccessException {
        // service only calls the two-argument dispatchPdf, so this overload runs only when a
        // subclass's dispatchPdf(request, response) calls it with the stylesheet and config paths.
        log.debug("***** dispatchPdf *****");
        // Any caught failure forwards to the results page with error_message set.
        String nextPage = VIEW_RESULTS;   // shown if the PDF could not be rendered
        try {
            HttpSession session = request.getSession();
            ISearchBean bean = (ISearchBean) session.getAttribute(this.beanName);

            log.debug("Bean name is " + this.beanName + "\n");

            if (bean == null) {
            	// A missing session bean means no search has been made yet.
            	throw new AppException(MSG_NO_SEARCH);
            }

            // Only an empty string is rejected here; a null xslFile passes this check.
            if ("".equals(xslFile)) {
            	throw new AppException(MSG_NO_STYLE);
            }
            
            // The bean overload generates the query when the bean has none yet.
            GridList displayObject = this.getResults(bean);

            Options options = null;
            // Without userConfig no Options file is loaded.
            if (userConfig != null) {
            	File userConfigFile = new File(userConfig);
            	options = new Options(userConfigFile);
            	log.debug("userConfigFile: " + userConfigFile.getPath());
            }
            
            String resultOutput = "search_results";

			log.debug("Marshalling display object to PDF...");

            /* marshall the bean to XML */
            java.io.StringWriter writer = new java.io.StringWriter();
            org.exolab.castor.xml.Marshaller m = new org.exolab.castor.xml.Marshaller(writer);
            m.setMapping(mapping);
            m.setRootElement(resultOutput);
            m.marshal(displayObject);

            java.io.Reader xmlReader = new java.io.StringReader(writer.toString()); 
            InputSource xmlSource = new InputSource(xmlReader);
            log.debug("xmlSource created from " + writer.toString());
    
            // the XSL FO file
            Source xslSource = new javax.xml.transform.stream.StreamSource(xslFile);
            log.debug("xslSource created from " + xslFile);

            // we want to generate the PDF so put the document in an ByteArrayOutputStream
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

            // inform the client that we return a PDF document
            response.setContentType("application/pdf");
            
            // setup FOP
            Driver driver = new Driver();
            driver.setRenderer(Driver.RENDER_PDF);

            // tell FOP to render to out
            driver.setOutputStream(out);
            driver.setRenderer(Driver.RENDER_PDF);

            log.debug("Driver created");

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(xslSource);

            log.debug("factory and transformer ok");
            // Passed to the stylesheet, which can read it as a top-level xsl:param named
            // versionParam.
            transformer.setParameter("versionParam", "2.0");
            Source src = new javax.xml.transform.stream.StreamSource(xmlReader);

            // the stylesheet is applied to src and the output is fed into the Driver class
            Result res = new javax.xml.transform.sax.SAXResult(driver.getContentHandler());
            log.debug("new SAXResult");
            // Stylesheet and FO errors surface here as TransformerException or FOPException,
            // before anything is written to the response.
            transformer.transform(src, res);
            log.debug("Driver ran");

            // FOP is done, return our output
            byte[] content = out.toByteArray();

            // send the output to the client  
            response.setContentLength(content.length);
            // The PDF is built fully in memory first. This lets the content length be set, and a
            // failed render leaves the body unwritten so the results page can still be forwarded.
            response.getOutputStream().write(content);
            response.getOutputStream().flush();
            log.debug("response sent output");

            Configuration c = new Configuration();
            List fonts = c.getFonts();
            // Without a user configuration FOP has no font list.
            log.debug("fonts: " + (fonts == null ? 0 : fonts.size()));      	

            // VIEW_PDF makes service return without forwarding, because the body is already sent.
            nextPage = VIEW_PDF;
            
		} catch(FOPException fop) {
            log.debug("", fop);
            request.setAttribute("error_message", fop.getMessage());
		} catch(TransformerException tr) {
            log.debug("", tr);
            request.setAttribute("error_message", tr.getMessage());
		} catch(IOException io) {
            log.debug("", io);
            request.setAttribute("error_message", io.getMessage());
		} catch(XMLException xm) {
            log.debug("", xm);
            request.setAttribute("error_message", xm.getMessage());
		} catch(MappingException ma) {
            log.debug("", ma);
            request.setAttribute("error_message", ma.getMessage());
		} catch(AppException ae) {
            log.debug("", ae);
            request.setAttribute("error_message", ae.getMessage());
		}
        return nextPage;
    }
}
