package com.talnolio.javarebel;

import java.util.Enumeration;

/**
 * A read-only view of a servlet's name, its context and its initialization parameters.
 */
public interface ServletConfig {

    /**
     * @return Servlet name.
     */
    public String getServletName();

    public ServletContextInfo getServletContext();

    /**
     * Returns the value of the named initialization parameter.
     *
     * @param name
     *            the name of the initialization parameter
     */
    public String getInitParameter(String name);

    /**
     * Returns the names of the servlet's initialization parameters.
     */
    public Enumeration getInitParameterNames();

}
