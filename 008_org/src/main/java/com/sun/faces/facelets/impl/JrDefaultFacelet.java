package com.sun.faces.facelets.impl;

/**
 * Added to Mojarra's DefaultFacelet by DefaultFaceletCBP: the view path the facelet was first
 * requested by, against which its relative includes are resolved.
 */
public interface JrDefaultFacelet {

    String getOriginalPath();

    void setOriginalPath(String path);
}
