/*
 * Read-only access to a request's path, session and parameters.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;

public interface HttpRequestView {
    String getPath();
    HttpSession getSession();
    String getParameter(String name);
    Enumeration getParameterNames();
}
