/*
 * Builds a rebel.xml descriptor and writes it through IntelliJ's virtual file system, and finds a
 * source root that already holds one. The module-only and File overloads both funnel into the
 * VirtualFile version; the first targets the module's output directory inside a write command, the
 * second creates missing folders first. The classpath lists every project module's output
 * directory, while the web section comes from the given module's first web facet.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.facet.Facet;
import com.intellij.javaee.web.WebRoot;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.fileTypes.FileType;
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
   * Returns silently when the module has no production output directory; otherwise rebel.xml is
   * reused or created inside it.
   */
  public static void generate(final Object requestor, final Module m) {
    final VirtualFile out = CompilerPaths.getModuleOutputDirectory(m, false);
    if (out == null) {
      return;
    }
    // The VFS edits run inside a write command for the project, named after the output path and
    // locking no PSI files.
    final WriteCommandAction cmd = new WriteCommandAction.Simple(m.getProject(), out.getPath(), new PsiFile[0]) {
      @Override
      public void run() {
        try {
          final VirtualFile rebelFile = out.findOrCreateChildData(requestor, "rebel.xml");
          RebelXmlUtils.generate(requestor, m, rebelFile);
        } catch (IOException e) {
          new JRebelPopup("rebel.xml generation failed for module " + m.getName(), 10000L, JRebelPopup.BAD_COLOR);
        }
      }
    };
    cmd.execute();
  }

  /**
   * Creates the parent folder chain when missing, then reuses or creates the named file; any
   * failure is rethrown unchecked.
   */
  public static void generate(final Object requestor, final Module m, File rebelFile) {
    try {
      VirtualFile outDir = VfsUtil.createDirectoryIfMissing(rebelFile.getParent());
      final VirtualFile rebelXmlFile = outDir.findOrCreateChildData(requestor, rebelFile.getName());
      generate(requestor, m, rebelXmlFile);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void generate(final Object requestor, final Module m, final VirtualFile rebelFile) throws IOException {
    // Output directories of all project modules are listed, not only those of m; modules without
    // one are left out.
    Module[] allModules = ModuleManager.getInstance(m.getProject()).getModules();
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append(
            "<application xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns=\"http://www.talnolio.com\" " +
                    "xsi:schemaLocation=\"http://www.talnolio.com http://www.talnolio.com/alderaan/rebel-2_0.xsd\">\n"
    );
    sb.append("\n");
    sb.append("	<classpath>\n");
    for (Module module : allModules) {
      VirtualFile out = CompilerPaths.getModuleOutputDirectory(module, false);
      if (out != null) {
        sb.append("		<dir name=\"").append(out.getPath()).append("\">\n");
        sb.append("		</dir>\n");
        sb.append("\n");
      }
    }
    sb.append("	</classpath>\n");

    // The web section is only attempted when Java EE support is present, since generateWeb uses
    // WebFacet.
    if (JavaeeUtils.isJavaeePresent()) {
      generateWeb(sb, m);
    }

    sb.append("</application>\n");
    // The charset is set before saving so the written bytes match the UTF-8 header.
    rebelFile.setCharset(Charset.forName("UTF-8"));
    VfsUtil.saveText(rebelFile, sb.toString());
  }

  /**
   * Uses only the module's first web facet; with none, nothing is added. Each web root maps its
   * URI to its folder, e.g. URI / at /app/web gives link target / around dir /app/web.
   */
  private static void generateWeb(final StringBuilder sb, final Module m) {
    Collection<WebFacet> webFacets = WebFacet.getInstances(m);
    if (!webFacets.isEmpty()) {
      sb.append("	<web>\n");
      final WebFacet w = webFacets.iterator().next();
      List<WebRoot> roots = w.getWebRoots(false);
      for (WebRoot root : roots) {
        VirtualFile file = root.getFile();
        if (file != null) {
          sb.append("		<link target=\"").append(root.getURI()).append("\">\n");
          sb.append("			<dir name=\"").append(file.getPath()).append("\">\n");
          sb.append("			</dir>\n");
          sb.append("		</link>\n");
        } else {
          // An unresolved root shows an error balloon whose link opens the facet settings, then
          // throws, so saveText is never reached.
          ToolWindowManager.getInstance(m.getProject()).notifyByBalloon(
                  ToolWindowId.PROJECT_VIEW,
                  MessageType.ERROR,
                  "webroot <a href=\"\">" + root.getDirectoryUrl() + "</a> is missing!",
                  null,
                  new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        ModulesConfigurator.showFacetSettingsDialog((Facet) w, null);
                      }
                    }
                  }
          );
          throw new RuntimeException("webroot " + root.getDirectoryUrl() + " for module " + m.getName() + " is missing!");
        }
      }
      sb.append("	</web>\n");
      sb.append("\n");
    }
  }

 /**
  * Returns the first source root, across the module's order entries, whose direct children include
  * rebel.xml in any letter case; only roots of UnknownFileType are searched, and null means no
  * match.
  */
 public static VirtualFile findRebelXMLSourceDir(Module module) {
    final ModuleRootManager manager = ModuleRootManager.getInstance(module);
    final VirtualFile[] files = manager.orderEntries().getSourceRoots();
    for (VirtualFile file : files) {
      final FileType fileType = file.getFileType();
      if ((fileType instanceof UnknownFileType)) {
        final VirtualFile[] children = file.getChildren();
        for (VirtualFile child : children) {
          if (child.getName().equalsIgnoreCase("rebel.xml")) {
            return file;
          }
        }
      }
    }
    return null;
  }

  /**
   * First match in module order wins; a null project or no match gives null.
   */
  public static VirtualFile findRebelXMLSourceDir(Project project) {
    if (project == null) {
      return null;
    }
    Module[] modules = ModuleManager.getInstance(project).getModules();
    for (Module module : modules) {
      VirtualFile file = findRebelXMLSourceDir(module);
      if (file != null) {
        return file;
      }
    }
    return null;
  }
}
