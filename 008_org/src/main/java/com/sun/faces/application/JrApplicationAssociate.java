package com.sun.faces.application;

import com.sun.faces.config.FacesConfigReloader;

import javax.faces.context.FacesContext;

/**
 * Added to Mojarra's ApplicationAssociate by ApplicationAssociateCBP: holds the associate's
 * FacesConfigReloader and clears the associate's cached configuration before a reload.
 */
public interface JrApplicationAssociate {

    FacesConfigReloader getFacesConfigReloader();

    void setFacesConfigReloader(FacesConfigReloader reloader);

    void clearState(FacesContext context);
}
