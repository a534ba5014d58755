/*
 * REST servlet contract: mark it dirty, or register an application info object.
 */
package org.zeroturnaround.javarebel.was.jaxrs;

public interface JrIBMRestServlet {
    void jrMarkDirty();
    void jrRegister(Object applicationInfo);
}
