/*
 * Builds rebel.xml content for a module, writes it through the IntelliJ virtual file system, and
 * finds candidate directories for the file. The Module-only generate finds the module output
 * directory and creates rebel.xml there inside a write command. The File variant creates the
 * parent directory and the file. Both then call the VirtualFile variant. That variant builds the
 * XML in a StringBuilder: a classpath section, an optional web section taken from the first web
 * facet's roots, and then a UTF-8 save followed by reinit of the module's RemotingComponent. The
 * other static helpers pick a source or Maven resources directory, look for an existing rebel.xml
 * and check for a pom.xml.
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
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ui.configuration.ModulesConfigurator;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.javaee.JavaeeUtils;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

public class RebelXmlUtils {
    public static void generate(final Object requestor, final Module m, final boolean allPaths) {
        // Passing false asks for the production output directory, not the test one. Modules
        // without one get no rebel.xml.
        final VirtualFile out = CompilerPaths.getModuleOutputDirectory(m, false);
        if (out == null) {
            // module has no compiler output directory
            return;
        }

        // The virtual file system must be written inside a write action. WriteCommandAction runs
        // run() under one, as a command labelled with the output path.
        new WriteCommandAction.Simple(m.getProject(), out.getPath()) {
            @Override
            public void run() {
                RebelLog.info("Auto-generating rebel.xml to module " + (m.getModuleFile() != null ? m.getModuleFile().getName() : "unknown"));
                try {
                    VirtualFile rebelFile = out.findOrCreateChildData(requestor, "rebel.xml");
                    RebelXmlUtils.generate(requestor, m, rebelFile, allPaths);
                } catch (IOException e) {
                    // An IOException is only shown as an error popup and is not rethrown.
                    PopupManager.getInstance().create(m.getProject()).setText("rebel.xml generation failed for module " + m.getName()).setError().execute();
                }
            }
        }.execute();

    }

    /**
     * Every failure, checked or not, leaves here wrapped in a RuntimeException.
     */
    public static void generate(Object requestor, Module m, File rebelFile, boolean allPaths) {
        try {
            VirtualFile outDir = VfsUtil.createDirectoryIfMissing(rebelFile.getParent());
            VirtualFile f = outDir.findOrCreateChildData(requestor, rebelFile.getName());
            generate(requestor, m, f, allPaths);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Replaces the file's whole content. IOException from the save goes to the caller.
     */
    public static void generate(Object requestor, Module m, VirtualFile rebelFile, boolean allPaths) throws IOException {
        Module[] allModules = ModuleManager.getInstance(m.getProject()).getModules();
        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<application xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.talnolio.com\" xsi:schemaLocation=\"http://www.talnolio.com http://www.talnolio.com/alderaan/rebel-2_0.xsd\">\n");
        sb.append("\n");
        sb.append("\t<classpath>\n");

        // With allPaths, every module in the project adds its output directory, not just m.
        // Otherwise only m's is listed, and if it has none the classpath element stays empty.
        if (allPaths) {
            writeAllModulePaths(allModules, sb);
        } else {
            VirtualFile out = CompilerPaths.getModuleOutputDirectory(m, false);
            if (out != null) {
                sb.append("\t\t<dir name=\"" + out.getPath() + "\">\n");
                sb.append("\t\t</dir>\n");
            }
        }
        sb.append("\t</classpath>\n\n");

        // The web section is written only when JavaeeUtils reports Java EE support.
        if (JavaeeUtils.isJavaeePresent()) {
            generateWeb(sb, m);
        }

        sb.append("</application>\n");
        // The charset is set before saving, so the bytes match the UTF-8 declared in the header.
        rebelFile.setCharset(Charset.forName("UTF-8"));
        VfsUtil.saveText(rebelFile, sb.toString());
        // Runs only after a successful save, so the remoting component is reinitialised for the
        // new content.
        m.getComponent(RemotingComponent.class).reinit();

    }

    /**
     * Modules without an output directory are skipped. Each written entry is followed by a blank
     * line.
     */
    private static void writeAllModulePaths(Module[] allModules, StringBuilder sb) {
        for (Module module : allModules) {
            VirtualFile out = CompilerPaths.getModuleOutputDirectory(module, false);

            if (out != null) {
                sb.append("\t\t<dir name=\"" + out.getPath() + "\">\n");
                sb.append("\t\t</dir>\n");
                sb.append("\n");
            }

        }
    }

    private static void generateWeb(StringBuilder sb, Module m) {
        Collection<WebFacet> webFacets = WebFacet.getInstances(m);

        if (!webFacets.isEmpty()) {
            sb.append("\t<web>\n");
            // Only the first web facet is used, even if the module has several.
            final WebFacet w = webFacets.iterator().next();

            List<WebRoot> roots = w.getWebRoots(false);
            for (WebRoot root : roots) {
                VirtualFile file = root.getFile();
                // Each root that resolves to a directory becomes a link from its URI to that
                // directory's path.
                if (file != null) {
                    sb.append("\t\t<link target=\"" + root.getURI() + "\">\n");
                    sb.append("\t\t\t<dir name=\"" + file.getPath() + "\">\n");
                    sb.append("\t\t\t</dir>\n");
                    sb.append("\t\t</link>\n");
                } else {
                    // The popup's listener opens the facet settings dialog when the balloon is
                    // shown.
                    PopupManager.getInstance().create(m.getProject())
                                .setBalloonListener(new JBPopupListener() {
                                    @Override
                                    public void beforeShown(LightweightWindowEvent lightweightWindowEvent) {
                                        ModulesConfigurator.showFacetSettingsDialog((Facet) w, null);
                                    }

                                    @Override
                                    public void onClosed(LightweightWindowEvent lightweightWindowEvent) {
                                    }
                                })
                                .setText("webroot <a href=\"\">" + root.getDirectoryUrl() + "</a> is missing!")
                                .execute();
                    // Throwing here stops generation before saveText, so an existing rebel.xml is
                    // left unchanged. This unchecked exception is not caught by the IOException
                    // handlers.
                    throw new RuntimeException("webroot " + root.getDirectoryUrl() + " for module " + m.getName() + " is missing!");
                }
            }
            sb.append("\t</web>\n");
            sb.append("\n");
        }
    }

    /**
     * Returns the Maven resources directory when a pom.xml sits beside the module file, and
     * otherwise the first source root. Either can be null when the module has no source roots.
     */
    public static File getAppropriateXMLRoot(Module module) {
        if (!isMavenModule(module)) {
            return getDefaultSourceRoot(module);
        } else {
            return getMavenResourceRoot(module);
        }
    }

    public static File getDefaultSourceRoot(Module module) {
        ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
        VirtualFile[] sources = moduleManager.getSourceRoots();
        if (sources.length > 0) {
            return new File(sources[0].getPath());
        }

        return null;
    }

    public static File getMavenResourceRoot(Module module) {
        ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
        VirtualFile[] sources = moduleManager.getSourceRoots();
        if (sources.length > 0) {
            // Example: a first source root of /p/src/main/java gives /p/src/main/resources. That
            // directory is neither checked nor created.
            File resource = new File(sources[0].getParent().getPath(), "resources");
            return resource;
        } else {
            System.out.println("No source.");
            return null;
        }
    }

    public static VirtualFile findRebelXMLDir(Module module) {
        ModuleRootManager manager = ModuleRootManager.getInstance(module);
        for (VirtualFile file : manager.orderEntries().getSourceRoots()) {
            // Only roots reported with UnknownFileType are searched. The name match ignores case,
            // and the root directory is returned, not the file itself.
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

    public static boolean isMavenModule(Module module) {
        try {
            // A module with no module file, or one without a parent, throws a NullPointerException
            // here, which the catch turns into "not Maven".
            VirtualFile file = module.getModuleFile().getParent();
            File pom = new File(file.getPath(), "pom.xml");
            return pom.exists() && pom.isFile();
        } catch (NullPointerException e) {
            return false;
        }
    }
}
