/*
 * Classifies IntelliJ modules and derives per-module values for the plugin. The module type text
 * comes from getModuleTypeName, called reflectively when the platform offers it, or else from the
 * module's "type" option. getModuleType maps that text onto ModuleType, and the JVM and non-JVM
 * checks build on that mapping. getJRebelModules keeps a manager's modules only when RebelXmlUtils
 * allows rebel.xml for each one. Other helpers turn a module name into a short hex code and return
 * a module's first content root as a Path.
 */
package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.Md5Crypt;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.constants.JavaConstants;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ModuleUtil {

  private static final Log log = Log.getInstance(RebelXmlUtils.class);

  public static String getModuleTypeString(Module module) {
    try {
      // The method is called reflectively so this class still loads where it is absent; any
      // failure, including a missing method, drops to the fallback below.
      return (String) MethodUtils.invokeMethod(module, "getModuleTypeName");
    } catch (Exception e) { // fall back to the module's "type" option
      log.debug("Module type api not available: {}", e.getMessage());
    }
    // This may be null when the option is unset, and getModuleType then maps null to OTHER.
    return module.getOptionValue("type");
  }

  public enum ModuleType {
    JAVA_MODULE, PLUGIN_MODULE, WEB_MODULE, PYTHON_MODULE, OTHER
  }

  private static ModuleType getModuleType(Module module) {
    String type = getModuleTypeString(module);
    if ("JAVA_MODULE".equals(type)) {
      return ModuleType.JAVA_MODULE;
    } else if ("PLUGIN_MODULE".equals(type)) {
      return ModuleType.PLUGIN_MODULE;
    } else if ("WEB_MODULE".equals(type)) {
      return ModuleType.WEB_MODULE;
    } else if ("PYTHON_MODULE".equals(type)) {
      return ModuleType.PYTHON_MODULE;
    } else {
      return ModuleType.OTHER;
    }
  }

  public static boolean isAKnownJvmModule(Module m) {
    ModuleType moduleType = getModuleType(m);
    return moduleType == ModuleType.JAVA_MODULE || moduleType == ModuleType.PLUGIN_MODULE;
  }

  public static boolean isAKnownNonJvmModule(Module m) {
    ModuleType moduleType = getModuleType(m);
    return moduleType == ModuleType.PYTHON_MODULE || moduleType == ModuleType.WEB_MODULE;
  }

  /**
   * A project with no modules returns true because the loop never runs; a single JVM or
   * unrecognised module makes the result false.
   */
  public static boolean containOnlyKnownNonJvmModules(Project p) {
    for (Module m : ModuleManager.getInstance(p).getModules()) {
      if (!isAKnownNonJvmModule(m)) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  public static List<Module> getJRebelModules(@Nullable ModuleManager moduleManager) {
    // A null manager yields an empty immutable list instead of an exception.
    if (moduleManager == null) {
      return Collections.emptyList();
    }
    List<Module> modules = new ArrayList<Module>();
    for (Module module : moduleManager.getModules()) {
      RebelXmlUtils xmlUtils = new RebelXmlUtils(module);
      if (xmlUtils.isRebelXmlAllowed()) modules.add(module);
    }
    return modules;
  }

  @NotNull
  public static String getModuleNameHash(@NotNull Module module) {
    byte[] bytes = module.getName().getBytes(JavaConstants.UTF_8);
    String hash = Md5Crypt.md5Crypt(bytes, "00000000", "");
    String code = Integer.toHexString(hash.hashCode());
    // toHexString gives up to eight digits, so "7f3a9c01" yields "3a9c01", while a short code such
    // as "1a2b" is kept whole because the start index is clamped to 0.
    return code.substring(Math.max(0, code.length() - 6), code.length()); // last 6 characters
  }

  /**
   * The module's first content root, or null when it has none.
   */
  @Nullable
  public static Path getFirstModuleRoot(@NotNull Module module) {
    VirtualFile[] roots = ModuleRootManager.getInstance(module).getContentRoots();
    return roots.length == 0 ? null : Paths.get(roots[0].getPath());
  }
}
