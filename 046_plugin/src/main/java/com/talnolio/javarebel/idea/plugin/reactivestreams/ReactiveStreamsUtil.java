package com.talnolio.javarebel.idea.plugin.reactivestreams;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Reactor's debug agent (reactor-tools) rewrites the application's classes as JRebel does, and the
 * agent lets it pass only while it is off. When JRebel is on for a module that has reactor-tools on
 * its class path, the user is told once to turn the debug agent off.
 */
public class ReactiveStreamsUtil {

  private static final String WARNED_PREF = "ide.reactor-debug-agent.warned";

  public static void checkAndDisableForProject(Project project) {
    if (!usesReactorDebugAgent(project) || PreferencesWrapper.getInstance().getBooleanPref(WARNED_PREF, false).getValue()) {
      return;
    }
    PreferencesWrapper.getInstance().getBooleanPref(WARNED_PREF, false).setValue(true);
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.JREBEL, Level.WARNING)
        .setMessage(new HtmlMessageProducer("Reactor debug agent",
            "Project " + project.getName() + " has the Reactor debug agent (reactor-tools). Turn it off while you run with JRebel."))
        .send();
  }

  static boolean usesReactorDebugAgent(Project project) {
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      if (JRebelFacet.getInstance(module) == null) {
        continue;
      }
      for (OrderEntry entry : ModuleRootManager.getInstance(module).getOrderEntries()) {
        if (entry instanceof LibraryOrderEntry) {
          String name = ((LibraryOrderEntry) entry).getLibraryName();
          if (name != null && name.contains("reactor-tools")) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
