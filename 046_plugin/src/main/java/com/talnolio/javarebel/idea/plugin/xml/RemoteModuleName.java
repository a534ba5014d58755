package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

/**
 * The id under which a module is known to a remote server: written into rebel.xml and
 * rebel-remote.xml, so both must get it from here. It is the module's name; the sanitized form
 * is safe to use in paths and URLs.
 */
public class RemoteModuleName {

  private RemoteModuleName() {
  }

  @NotNull
  public static String constructRemoteModuleID(@NotNull Module module, boolean sanitize) {
    String id = module.getName();
    return sanitize ? SystemUtils.ensurePathAndURLSafeName(id) : id;
  }

  @NotNull
  public static String constructSanitizedRemoteModuleID(@NotNull Module module) {
    return constructRemoteModuleID(module, true);
  }
}
