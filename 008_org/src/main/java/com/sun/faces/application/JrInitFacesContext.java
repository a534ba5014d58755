package com.sun.faces.application;

/**
 * Added to Mojarra's InitFacesContext by InitFacesContextCBP, so the context created for a
 * configuration reload can be made the current FacesContext of the reloading thread.
 */
public interface JrInitFacesContext {

    void setToCurrentInstance();
}
