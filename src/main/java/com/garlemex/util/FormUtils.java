package com.garlemex.util;

import com.garlemex.servlets.AppException;
import com.garlemex.servlets.BaseServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads form fields from a request.
 */
public class FormUtils {

    /** All values chosen in a (multiple) select; none gives an empty collection. */
    public static Collection getSelectValues(HttpServletRequest request, String name) {
        String[] values = request.getParameterValues(name);
        // Arrays.asList has a fixed size, so callers cannot add or remove values of a filled
        // select; the empty result can be changed.
        return values == null ? new ArrayList() : Arrays.asList(values);
    }

    /** The names of the parameters starting with prefix, with the prefix taken off. */
    public static Enumeration getParametersByName(HttpServletRequest request, String prefix) {
        // Wraps BaseServlet's collection for callers that expect an Enumeration.
        return Collections.enumeration(BaseServlet.getParametersByName(request, prefix));
    }

    /** Reads a MM/dd/yyyy date; an empty field gives null. */
    public static Date getCalendarDate(HttpServletRequest request, String name) throws AppException {
        return BaseServlet.convertDate(name, request);
    }
}
