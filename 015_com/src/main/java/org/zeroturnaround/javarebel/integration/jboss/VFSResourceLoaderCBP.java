/*
 * Rewrites the JBoss VFS resource loader class at load time so each instance watches its root
 * directory and any rebel.xml source directories, and can be polled for changes as a
 * RefreshableModule. The patched constructor builds one Watcher from those directories.
 * jrDoRefresh asks the Watcher for added or changed paths and stores them in
 * latestAddedOrChangedPaths until jrFinishRefresh clears them. getPaths is patched twice: normally
 * it also lists the directories found under the rebel sources, and while the
 * moduleClassLoader.recalculate monitor is active it returns only the parent directories of the
 * stored changed paths.
 */
package org.zeroturnaround.javarebel.integration.jboss;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes VFSResourceLoader a RefreshableModule. Its root directory and the
 * rebel.xml sources are watched, rebel.xml directories are added to getPaths(),
 * and during a module classloader recalculation getPaths() returns only the
 * packages of the changed paths.
 */
public class VFSResourceLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	/**
	 * Source text spliced into the generated code that fetches the logger named Jboss through
	 * LoggerFactory; it is a string, not a logger instance.
	 */
	private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Jboss\")";

	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctVfsResourceLoader) throws Exception {
		// These imports let the injected source below name types from these packages without
		// qualification, such as Set and Collections from java.util.
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.watcher");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		// Add fields
		ctVfsResourceLoader.addField(CtField.make(
			"private final RebelSource[] rebelSources;", ctVfsResourceLoader));
		// This field stays null when the root is not a directory and there are no rebel sources;
		// jrCanRefresh and jrDoRefresh test for that.
		ctVfsResourceLoader.addField(CtField.make(
			"private final Watcher watcher;", ctVfsResourceLoader));
		// Only the reference is swapped between refreshes
		ctVfsResourceLoader.addField(CtField.make(
			"private volatile Set latestAddedOrChangedPaths = Collections.emptySet();", ctVfsResourceLoader));

		// Initialize rebelSources and watcher.
		CtConstructor[] ctors = ctVfsResourceLoader.getDeclaredConstructors();
		for (int i = 0; i < ctors.length; i++) {
			// Only constructors that call super are patched, because one that delegates to
			// this(...) still reaches a patched constructor, so each final field is assigned once
			// per object.
			if (ctors[i].callsSuper()) {
				// This runs after the original body, so root and rootUrl are already set. Example:
				// an exploded directory root with two rebel sources yields three DirWatchers in
				// one MultiWatcher, while a packed root with no rebel sources leaves watcher null.
				ctors[i].insertAfter(
					"rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root.toURL());" +
					"java.io.File file = org.zeroturnaround.javarebel.support.ResourceUtils#getFile(rootUrl);" +
					"if (file.isDirectory() || rebelSources != null && rebelSources.length > 0) {" +
						"  java.util.Collection watchers = new java.util.ArrayList();" +
						"  if (file.isDirectory()) {" +
							"    " + LOG + ".info(\"VFSResourceLoader monitoring exploded: {}\", file);" +
							"    watchers.add(DirWatcher.make(file, null));" +
						"  }" +
						"  if (rebelSources != null) {" +
							"    for (int i = 0; i < rebelSources.length; i++) {" +
							"      " + LOG + ".info(\"VFSResourceLoader monitoring: {}\", rebelSources[i].getDir());" +
							"      watchers.add(DirWatcher.make(rebelSources[i].getDir(), new RebelSourcePathFilter(rebelSources[i])));" +
						"    }" +
					"  }" +
					"  watcher = MultiWatcher.make(watchers);" +
					"} else {" +
					"  watcher = null;" +
					"}"
					);
			}
		}

		// Implement RefreshableModule
		ctVfsResourceLoader.addInterface(cp.get(RefreshableModule.class.getName()));
		// Refresh is possible only when the constructor created a watcher.
		ctVfsResourceLoader.addMethod(CtMethod.make(
			"public boolean jrCanRefresh() { " +
			"  return watcher != null;" + // TODO: Maybe check if watcher is empty?
			"}", ctVfsResourceLoader));
		// Pulls changed paths from the watcher. An empty set leaves the stored set untouched and
		// reports false, so only a real change starts a refresh.
		ctVfsResourceLoader.addMethod(CtMethod.make(
			"public boolean jrDoRefresh() { " +
				"  if (watcher == null) { " +
				"    return false;" +
				"  }" +
				"  Set newPaths = watcher.getAddedOrChangedPaths();" +
				"  if (newPaths.size() > 0) {" +
				"    latestAddedOrChangedPaths = newPaths;" +
				"    return true;" +
				"}" +
				"  return false;" +
			"}", ctVfsResourceLoader));
		// Resets the stored paths so that getPaths calls made during a recalculation return an
		// empty list until the next change is stored.
		ctVfsResourceLoader.addMethod(CtMethod.make(
			"public void jrFinishRefresh() { " +
				"  latestAddedOrChangedPaths = Collections.emptySet();" +
			"}", ctVfsResourceLoader));

		// getDeclaredMethod throws NotFoundException if the class has no getPaths, which aborts
		// this processing.
		CtMethod ctGetPaths = ctVfsResourceLoader.getDeclaredMethod("getPaths");

		// Appends to the list getPaths returned ($_) each directory among a rebel source's paths,
		// given as its VFS path relative to that source directory, and skips names already
		// present. The code inserted before this method walks each changed path up through its
		// parents. For example, com/acme/Foo.class adds com/acme and then com, and a later
		// com/acme/Bar.class stops at com/acme because it is already listed. A path without a
		// slash after position 0 adds nothing.
		ctGetPaths.insertAfter(
			"if (rebelSources != null) {" +
			"  for (int i = 0; i < rebelSources.length; i++) {" +
			"    java.io.File rebelDir = rebelSources[i].getDir();" +
			"    org.jboss.vfs.VirtualFile vfsRebelDir = org.jboss.vfs.VFS.getChild(rebelDir.getPath());" +
			"    java.util.Set rebelPaths = rebelSources[i].getAllPaths();" +
			"    for (java.util.Iterator iter = rebelPaths.iterator(); iter.hasNext();) {" +
			"      String filePath = (String) iter.next();" +
			"      java.io.File rebelFile = new java.io.File(rebelDir, filePath);" +
			"      if (rebelFile.isDirectory()) {" +
			"        org.jboss.vfs.VirtualFile newVF = org.jboss.vfs.VFS.getChild(rebelFile.getPath());" +
			"        String newPackage = newVF.getPathNameRelativeTo(vfsRebelDir);" +
			"        if (!$_.contains(newPackage)) {" +
			"          $_.add(newPackage);" +
			"        }" +
			"      }" +
			"    }" +
			"  }" +
			"}");

		// While the module classloader recalculates, return only the packages
		// of the paths reported by the file watcher.

		ctGetPaths.insertBefore(
			"if (MonitorUtil.isActive(\"moduleClassLoader.recalculate\")) {" +
			"  List result = new ArrayList();" +
			"  for (Iterator iter = latestAddedOrChangedPaths.iterator(); iter.hasNext();) {" +
			"    String p = (String) iter.next();" +
			"    for (int packEnd = p.lastIndexOf('/'); packEnd > 0; packEnd = p.lastIndexOf('/')) {" +
			"      p = p.substring(0, packEnd);" +
			"      if (result.contains(p)) {" +
			"        break;" +
			"      }" +
			"      result.add(p);" +
			"    }" +
			"  }" +
			"  return result;" +
			"}"
		);
	}
}
