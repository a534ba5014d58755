/*
 * Implements LiveSourceIntegration by reading flags from oW and creating directory and WAR
 * sources. It also stores or removes the source tied to a class-loader id through ym, or the
 * source tied to a servlet context through yp.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.oW;
import com.talnolio.javarebel.xY;
import com.talnolio.javarebel.yH;
import com.talnolio.javarebel.yJ;
import com.talnolio.javarebel.yQ;
import com.talnolio.javarebel.ym;
import com.talnolio.javarebel.yp;
import com.talnolio.javarebel.yw;

import java.io.File;
import java.io.PrintWriter;

public class LiveSourceIntegrationImpl implements LiveSourceIntegration {

  public boolean areWebLibrariesEnabled() {
    // Inverted: web libraries count as enabled exactly when oW.n() is false.
    return !oW.n();
  }

  public boolean isDirCacheEnabled() {
    return oW.j_2();
  }

  public LiveDirSource newDirSource(File dir) {
    return new yw(dir);
  }

  public LiveWarSource newWarDirSource(File dir) {
    return new yQ(dir);
  }

  public void dumpClassLoaderSource(String clId, PrintWriter out) {
    yH source = findClassLoaderSource(clId);
    out.print("Class Resource Source: ");
    // The source is printed through string conversion, so an id with no source prints null.
    out.println(source);
  }

  private yH findClassLoaderSource(String clId) {
    return ym.a_2(clId);
  }

  public void updateClassLoaderSource(String clId, LiveSource source) {
    // Because of the cast, source must be a yH; any other LiveSource throws ClassCastException
    // here.
    ym.a(clId, (yH) source);
  }

  public void removeClassLoaderSource(String clId) {
    ym.a(clId);
  }

  public void updateServletContextSource(String clId, LiveWarSource source) {
    // Requires a yJ, which is wrapped in a new xY before it is stored.
    yp.a(clId, new xY((yJ) source));
  }

}
