/*
 * Builds rebel.xml text and saves it as UTF-8 into a virtual file. The text lists the module's
 * compiler output directory as a classpath directory and, when Java EE support is present, the
 * first web facet's roots as web links. The first two generate overloads choose the target file
 * and pass it to the VirtualFile overload. One writes into the module's output directory inside a
 * write command, and the other writes to any java.io.File path, creating its directory through
 * reflection. Checked failures are rethrown wrapped in RuntimeException.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.facet.Facet;
import com.intellij.javaee.web.WebRoot;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ui.configuration.ModulesConfigurator;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.talnolio.javarebel.idea.plugin.javaee.JavaeeUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * rebel.xml generator.
 */
public class RebelXmlUtils {

	/**
	 * Puts rebel.xml in the module's production output directory and returns without writing when
	 * the module has none.
	 */
	public static void generate(final Object requestor, final Module module) {
		final VirtualFile out = CompilerPaths.getModuleOutputDirectory(module, false);
		if (out == null) {
			return;
		}
		// Creating and saving the file change the virtual file system, so both run inside a write
		// command that is named after the output path.
		new WriteCommandAction.Simple(module.getProject(), out.getPath(), new PsiFile[0]) {
			public void run() {
				try {
					final VirtualFile rebelFile = out.findOrCreateChildData(requestor, "rebel.xml");
					generate(requestor, module, rebelFile);
				} catch (IOException e) {
					// run cannot throw checked exceptions, so an IOException from creating or
					// saving the file is wrapped.
					throw new RuntimeException(e);
				}
			}
		}.execute();
	}

	/**
	 * Gets or creates rebelFile's parent directory in the virtual file system, then gets or
	 * creates the file in it and fills it.
	 */
	public static void generate(final Object requestor, final Module module, File rebelFile) {
		Exception exception = null;
		try {
			// createDirectoryIfMissing is not public in every platform version
			Method createDirectoryIfMissingMethod =
			  VfsUtil.class.getDeclaredMethod("createDirectoryIfMissing", String.class);
			// Needed so that invoke succeeds even where the method is not public.
			createDirectoryIfMissingMethod.setAccessible(true);
			// The method is static, so it is invoked with a null target.
			VirtualFile outDir = (VirtualFile) createDirectoryIfMissingMethod.invoke(null, rebelFile.getParent());
			VirtualFile file = outDir.findOrCreateChildData(requestor, rebelFile.getName());
			generate(requestor, module, file);
		} catch (SecurityException ex) {
			exception = ex;
		} catch (IllegalArgumentException ex) {
			exception = ex;
		} catch (NoSuchMethodException ex) {
			exception = ex;
		} catch (IllegalAccessException ex) {
			exception = ex;
		} catch (InvocationTargetException ex) {
			exception = ex;
		} catch (IOException ex) {
			exception = ex;
		}
		// Any of the caught exceptions is rethrown wrapped. Other unchecked exceptions from the
		// nested generate pass through unchanged.
		if (exception != null) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Looks the output directory up again, on its own. When it is null the classpath element is
	 * left out, and the file still gets the web part and the closing tag.
	 */
	public static void generate(Object requestor, Module module, VirtualFile rebelFile) throws IOException {
		VirtualFile out = CompilerPaths.getModuleOutputDirectory(module, false);
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<application xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.talnolio.com\" xsi:schemaLocation=\"http://www.talnolio.com http://www.talnolio.com/alderaan/rebel-2_0.xsd\">\n");
		sb.append("\n");
		if (out != null) {
			sb.append("\t<classpath>\n");
			// Paths are escaped, so a character such as & in a directory name keeps the attribute
			// well formed.
			sb.append("\t\t<dir name=\"").append(escapeXml(out.getPath())).append("\">\n");
			sb.append("\t\t</dir>\n");
			sb.append("\t</classpath>\n");
			sb.append("\n");
		}


		if (JavaeeUtils.isJavaeePresent()) {
			//Web
			getnerateWeb(sb, module);
		}

		sb.append("</application>\n");
		// The charset is set to match the encoding named in the XML declaration before the text is
		// saved.
		rebelFile.setCharset(Charset.forName("UTF-8"));
		VfsUtil.saveText(rebelFile, sb.toString());
	}

	/**
	 * Only the first web facet is used. A root whose directory no longer resolves shows an error
	 * balloon and then throws, so the partly built text is never saved.
	 */
	private static void getnerateWeb(StringBuilder sb, Module module) {

		Collection<WebFacet> webFacets = WebFacet.getInstances(module);

		if (!webFacets.isEmpty()) {
			sb.append("\t<web>\n");
			final WebFacet webFacet = webFacets.iterator().next();
			List<WebRoot> roots = webFacet.getWebRoots(false);
			for (final WebRoot root : roots) {
				final VirtualFile file = root.getFile();
				if (file != null) {
					sb.append("\t\t<link target=\"").append(escapeXml(root.getURI())).append("\">\n");
					sb.append("\t\t\t<dir name=\"").append(escapeXml(file.getPath())).append("\">\n");
					sb.append("\t\t\t</dir>\n");
					sb.append("\t\t</link>\n");
				} else {
					ToolWindowManager.getInstance(module.getProject()).notifyByBalloon(ToolWindowId.PROJECT_VIEW, MessageType.ERROR, "webroot <a href=\"\">" + root.getDirectoryUrl() + "</a> is missing!", null,
							new HyperlinkListener() {
								public void hyperlinkUpdate(HyperlinkEvent e) {
									if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
										// Clicking the balloon's link opens the settings of the
										// web facet the missing root belongs to.
										ModulesConfigurator.showFacetSettingsDialog((Facet) webFacet, null);
									}
								}
							});
					throw new RuntimeException("webroot " + root.getDirectoryUrl() + " for module " + module.getName() + " is missing!");
				}
			}
			sb.append("\t</web>\n");
			sb.append("\n");
		}

	}

	/**
	 * & is replaced first so that the & in the entities added after it is not escaped a second
	 * time. For example, a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
