/*
 * Writes a rebel.xml descriptor for a module. The descriptor has a classpath section listing
 * compiler output directories and, when Java EE support is present, a web section built from the
 * module's first web facet. The generate overloads form a chain: the module-only one finds the
 * output directory and wraps the work in a write command, the File one creates the directory and
 * file, and the VirtualFile one builds the text in a StringBuilder and saves it. Callers of the
 * File and VirtualFile overloads must already hold write access. The findRebelXMLSourceDir methods
 * look for a source root that already holds a rebel.xml.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.facet.Facet;
import com.intellij.javaee.web.WebRoot;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ui.configuration.ModulesConfigurator;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.talnolio.javarebel.idea.plugin.javaee.JavaeeUtils;
import com.talnolio.javarebel.idea.plugin.notifications.JRebelPopup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class RebelXmlUtils {

  /**
   * Puts rebel.xml directly in the module's compiler output directory, and returns without writing
   * when there is none. An IOException while creating or saving the file is shown in a popup
   * rather than thrown.
   */
  public static void generate(final Object requestor, final Module module, final boolean allPaths) {
    final VirtualFile out = CompilerPaths.getModuleOutputDirectory(module, false);
    if (out == null) {
      return;
    }

    new WriteCommandAction.Simple(module.getProject(), out.getPath(), new PsiFile[0]) {
      @Override
      public void run() {
        try {
          final VirtualFile rebelFile = out.findOrCreateChildData(requestor, "rebel.xml");
          RebelXmlUtils.generate(requestor, module, rebelFile, allPaths);
        } catch (IOException e) {
          new JRebelPopup("rebel.xml generation failed for module " + module.getName(), 10000L, JRebelPopup.BAD_COLOR);
        }
      }
    }.execute();

  }

  /**
   * Creates the parent directory when it is missing, then delegates. Any exception is rethrown as
   * a RuntimeException, so a Runnable can call this without a throws clause.
   */
  public static void generate(final Object requestor, final Module module, final File rebelFile, final boolean allPaths) {
    try {
      final VirtualFile outDir = VfsUtil.createDirectoryIfMissing(rebelFile.getParent());
      final VirtualFile xmlFile = outDir.findOrCreateChildData(requestor, rebelFile.getName());
      RebelXmlUtils.generate(requestor, module, xmlFile, allPaths);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void generate(final Object requestor, final Module module, final VirtualFile rebelFile, boolean allPaths) throws IOException {
    Module[] allModules = ModuleManager.getInstance(module.getProject()).getModules();

    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
    sb.append("<application xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.talnolio.com\" xsi:schemaLocation=\"http://www.talnolio.com http://www.talnolio.com/alderaan/rebel-2_0.xsd\">").append("\n");
    sb.append("\n");

    sb.append("\t<classpath>").append("\n");
    // With allPaths, the classpath lists every project module's output directory, whichever module
    // was passed. Otherwise it lists only this module's. A module with no output directory adds no
    // entry, so the classpath element can end up empty.
    if (allPaths) {
      writeAllModulePaths(allModules, sb);
    } else {
      VirtualFile out = CompilerPaths.getModuleOutputDirectory(module, false);
      if (out != null) {
        sb.append("\t\t<dir name=\"").append(escapeXml(out.getPath())).append("\">").append("\n");
        sb.append("\t\t</dir>").append("\n");
      }
    }

    sb.append("\t</classpath>").append("\n\n");
    if (JavaeeUtils.isJavaeePresent()) {
      generateWeb(sb, module);
    }

    sb.append("</application>").append("\n");

    // The charset is set before saving so the written bytes match the UTF-8 declared in the
    // header.
    rebelFile.setCharset(Charset.forName("UTF-8"));
    VfsUtil.saveText(rebelFile, sb.toString());
  }

  private static void writeAllModulePaths(Module[] allModules, StringBuilder sb) {
    for (Module module: allModules) {
      VirtualFile out = CompilerPaths.getModuleOutputDirectory(module, false);
      if (out != null) {
        sb.append("\t\t<dir name=\"").append(escapeXml(out.getPath())).append("\">").append("\n");
        sb.append("\t\t</dir>").append("\n");
        sb.append("\n");
      }
    }
  }

  /**
   * Only the module's first web facet is used, and each of its web roots becomes a link from the
   * root's URI to its directory. For a root whose directory is missing, it shows an error balloon
   * whose link opens the facet settings. It then throws, which stops generation before the file is
   * saved.
   */
  private static void generateWeb(StringBuilder sb, Module module) {
    Collection<WebFacet> webFacets = WebFacet.getInstances(module);
    if (!webFacets.isEmpty()) {
      sb.append("\t<web>").append("\n");
      final WebFacet w = webFacets.iterator().next();

      List<WebRoot> roots = w.getWebRoots(false);
      for (WebRoot root: roots) {
        VirtualFile file = root.getFile();
        if (file != null) {
          sb.append("\t\t<link target=\"").append(escapeXml(root.getURI())).append("\">").append("\n");
          sb.append("\t\t\t<dir name=\"").append(escapeXml(file.getPath())).append("\">").append("\n");
          sb.append("\t\t\t</dir>").append("\n");
          sb.append("\t\t</link>").append("\n");
        } else {
          ToolWindowManager.getInstance(module.getProject()).notifyByBalloon(ToolWindowId.PROJECT_VIEW, MessageType.ERROR,
              "webroot <a href=\"\">" + root.getDirectoryUrl() + "</a> is missing!", null, new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
              if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                ModulesConfigurator.showFacetSettingsDialog((Facet) w, null);
              }
            }
          });
          throw new RuntimeException("webroot " + root.getDirectoryUrl() + " for module " + module.getName() + " is missing!");
        }
      }
      sb.append("\t</web>").append("\n");
      sb.append("\n");
    }
  }

  /**
   * Returns the source root itself, not the file, when that root directly holds a child named
   * rebel.xml in any letter case. Only roots whose file type is UnknownFileType are scanned, and
   * the result is null when none match.
   */
  public static VirtualFile findRebelXMLSourceDir(Module module) {
    ModuleRootManager manager = ModuleRootManager.getInstance(module);
    for (VirtualFile file: manager.orderEntries().getSourceRoots()) {
      if (file.getFileType() instanceof UnknownFileType) {
        for (VirtualFile f : file.getChildren()) {
          if (f.getName().equalsIgnoreCase("rebel.xml")) {
            return file;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the first match in module order. It returns null for a null project or when no module
   * has one.
   */
  public static VirtualFile findRebelXMLSourceDir(Project project) {
    if (project == null) {
      return null;
    }

    for (Module module : ModuleManager.getInstance(project).getModules()) {
      VirtualFile file = findRebelXMLSourceDir(module);
      if (file != null) {
        return file;
      }
    }

    return null;

  }

  /**
   * Ampersands are replaced first so the entities added by the later replacements are not escaped
   * again; for example, a<b&c becomes a&lt;b&amp;c. Double quotes are escaped because each value
   * is written inside a double-quoted attribute.
   */
  private static String escapeXml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
