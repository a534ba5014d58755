package com.sun.facelets.impl;

/**
 * Added to the Facelets DefaultFacelet by DefaultFaceletCBP: the view path the facelet was first
 * requested by, against which its relative includes are resolved.
 */
public interface JrDefaultFacelet {

    String getOriginalPath();

    void setOriginalPath(String path);
}
