/*
 * Implements LiveReloadIntegration as a thin facade: each call is forwarded unchanged to xs, oX or
 * wE, and dumpGlobalInfo prints the global reload listeners kept by SDKReloaderImpl. The
 * version-change and edit-mode methods take the same id or collection at start and finish, but
 * this class keeps no state and enforces no call order.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.Bt;
import com.talnolio.javarebel.SDKReloaderImpl;
import com.talnolio.javarebel.oX;
import com.talnolio.javarebel.wE;
import com.talnolio.javarebel.xs;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

public class LiveReloadIntegrationImpl implements LiveReloadIntegration {

  public void startHeartBeat() {
    xs.startHeartBeat();
  }

  public void stopHeartBeat() {
    xs.stopHeartBeat();
  }

  public boolean isRedefineClassEnabled() {
    return oX.e();
  }

  public void prepareVersionChange(ProxyClassGroupId id) {
    wE.a(id);
  }

  public void processVerisonChange(ProxyClassGroupId id, Collection sources) {
    wE.a(id, sources);
  }

  public void finishVerisonChange(ProxyClassGroupId id, boolean redefineClasses) {
    wE.a(id, redefineClasses);
  }

  public void startEditMode(Collection classLoaderCollection) {
    wE.a(classLoaderCollection);
  }

  public void finishEditMode(Collection classLoaderCollection) {
    wE.b(classLoaderCollection);
  }

  public void dumpGlobalInfo(PrintWriter out) {
    printGlobalReloadListeners(out);
  }

  /**
   * Prints nothing when SDKReloaderImpl returns null; otherwise it prints a blank line, a header
   * and one identity line per listener.
   */
  private static void printGlobalReloadListeners(PrintWriter out) {
    Collection listeners = SDKReloaderImpl.getGlobalReloadListenersForDebug();
    if (listeners != null) {
      out.println();
      out.println("Global ReloadListeners:");
      for (Iterator i = listeners.iterator(); i.hasNext();) {
        out.println(Bt.identityToString(i.next()));
      }
    }
  }
}
