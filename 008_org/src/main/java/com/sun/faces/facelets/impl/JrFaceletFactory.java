package com.sun.faces.facelets.impl;

/**
 * Added to Mojarra's DefaultFaceletFactory by DefaultFaceletFactoryCBP, so the compiler created
 * again on a configuration reload replaces the factory's old one. The argument is the
 * com.sun.faces.facelets.compiler.Compiler.
 */
public interface JrFaceletFactory {

    void setCompiler(Object compiler);
}
