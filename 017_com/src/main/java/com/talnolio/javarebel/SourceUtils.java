/*
 * Builds Source chains for application paths and servlet contexts, and provides the zip,
 * extraction and jar-renaming steps the sources use. Zip writing and extraction walk a
 * VirtualSource's paths in their listed order and leave out the generated
 * WEB-INF/lib/_wl_cls_gen.jar. Jars in a lib directory are renamed to the id read from their own
 * config, which WarSource and the EAR module listener rely on.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.javarebel.RebelServletContext;

public class SourceUtils {
	
	/**
	 * A directory of type EAR with the first detector flag set, or any directory with the second
	 * flag set, gets a dedicated class; otherwise a directory or zip adapter is used and wrapped
	 * for WAR or EAR. For example, a WAR file gives WarSource(AppSourceAdapter(ZipSource)), while
	 * a JAR stays unwrapped.
	 */
	public static Source createSource(File appPath, String type) {
		Source source;

		boolean isDirectory = appPath.isDirectory();
		if (isDirectory && GlassFishDetector2.GLASSFISH && "EAR".equals(type)) {
			source = new GlassFish2EarDirectory(appPath);
		}
		else if (isDirectory && Oc4jDetector.isOc4j) {
			source = new Oc4jEarDir(appPath);
		}
		else {
			source = new AppSourceAdapter(isDirectory ? (AppSource) new DirectorySource3(appPath) : new ZipSource(appPath));

			if ("WAR".equals(type)) {
				source = new WarSource(source);
			}
			else if ("EAR".equals(type)) {
				source = new EarSource(source);
			}
		}
		
		RebelLogger.log(source.getClass().getName());
		
		return source;
	}

	public static Source createSourceFromContext(RebelServletContext servletContext) {
		// The finally block ensures exit runs even when getRealPath throws.
		NestingGuard.enter();
		final String root;
		try {
			root = servletContext.getRealPath("/");
		}
		finally {
			NestingGuard.exit();
		}

		// Only a real path that is a directory gives a WarSource; otherwise the servlet context is
		// read as a virtual source without WAR wrapping.
		if (root != null) {
			File r = new File(root);
			if (r.isDirectory()) {
				return new WarSource(new AppSourceAdapter(new DirectorySource3(r)));
			}
		}
		return new AppSourceAdapter(new VirtualAppSource(new ServletContextSource2(servletContext)));
	}

	/**
	 * Always virtual, even when the context has a real directory.
	 */
	public static Source createServletSource(RebelServletContext servletContext) {
		return new AppSourceAdapter(new VirtualAppSource(new ServletContextSource2(servletContext)));
	}
	
	/**
	 * The stream is closed in finally, and an IOException is rethrown through logAndRethrow.
	 */
	private static void writeZipFile(VirtualSource source, File warArchive) {
		if (RebelLogger.isEnabled()) {
			RebelLogger.log("Compressing '" + source + "' into '" + warArchive + "'.");
		}
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(warArchive)));
			writeZipEntries(source, out);
		}
		catch (IOException e) {
			throw ClassPathUtil.logAndRethrow(e);
		}
		finally {
			StreamUtil.close(out);
		}		
	}
	
	private static void writeZipEntries(VirtualSource source, ZipOutputStream out) throws IOException {
		// keep the order of the paths
		Set paths = new LinkedHashSet(source.getAllPaths());

		// The root path "" gets no entry of its own in the archive.
		paths.remove("");
		// the generated classes jar is left out
		paths.remove("WEB-INF/lib/_wl_cls_gen.jar");

		for (Iterator i = paths.iterator(); i.hasNext();) {
			String path = (String) i.next();
			VirtualResource entry = source.getResource2(path);
			ZipEntry zipEntry = new ZipEntry(path);
			// Size and time are set only for files; a negative content length is treated as
			// unknown.
			if (!entry.isDirectory()) {
				long size = entry.getContentLength();
				if (size >= 0) {
					zipEntry.setSize(size);
				}
				zipEntry.setTime(entry.lastModified());
			}
			out.putNextEntry(zipEntry);

			if (!entry.isDirectory()) {
				BufferedInputStream reader = new BufferedInputStream(entry.openStream());
				try {
					StreamUtil.copy(reader, out);
				}
				finally {
					reader.close();
				}
			}
			out.closeEntry();
		}
	}
	
	/**
	 * Directories are created as found; each file's parent is created on demand, so files listed
	 * before their directory still extract, and a failed mkdirs throws.
	 */
	private static void extractEntries(VirtualSource source, File targetDir) {
		// keep the order of the paths
		Set paths = new LinkedHashSet(source.getAllPaths());
		
		// the generated classes jar is left out
		paths.remove("WEB-INF/lib/_wl_cls_gen.jar");

		for (Iterator i = paths.iterator(); i.hasNext();) {
			String path = (String) i.next();
			VirtualResource entry = source.getResource2(path);
			File file = new File(targetDir, path);
			
			if (entry.isDirectory()) {
				if (!file.exists() && !file.mkdirs()) {
					throw new RuntimeException("Could not create directory '" + file + "'");
				}
				continue;
			}

			File dir = file.getParentFile();
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					throw new RuntimeException("could not create directory '" + dir + "'");
				}
			}
	
			BufferedInputStream in = new BufferedInputStream(entry.openStream());
			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(file));
				StreamUtil.copy(in, out);
			}
			catch (IOException e) {
				throw ClassPathUtil.logAndRethrow(e);
			}
			finally {
				StreamUtil.close(in);
				StreamUtil.close(out);
			}
		}
	}
	
	public static void repackLibJar(File appDir) {
		File libJar = resolvePath(appDir, new String[]{"WEB-INF", "lib", "_wl_cls_gen.jar"});
		// Only if the generated jar exists is it repacked into WEB-INF/classes and removed.
		if (libJar.isFile()) {
			DirectoryUtils.repack(libJar, resolvePath(appDir, new String[]{"WEB-INF", "classes"}));
			libJar.delete();
		}
	}

	private static File resolvePath(File f, String[] path) {
		// A null path array gives null; an empty array gives f unchanged.
		if (path == null) { return null; }
		for (int i = 0; i < path.length; i++) {
			f = new File(f, path[i]);
		}
		return f;
	}

	private static void parseApplicationXml(File earDir) {
		ConfigParser.parse(RebelFileUtil.openInputStream(new File(new File(earDir, "META-INF"), "application.xml")), new WarLibListener(earDir));
	}

	static void renameJarsIn(File libDir) {
		File[] libfiles = libDir.listFiles(FileHelper.JAR_FILTER);
		// A missing directory lists as null, so nothing is renamed.
		if (libfiles != null) {
			for (int i = 0; i < libfiles.length; i++) {
				renameJar(libDir, libfiles[i]);
			}
		}
	}
	
	/**
	 * Renames a jar to its configured id, for example foo-1.0.jar whose id is "foo" becomes
	 * foo.jar. A read failure or a missing id leaves the jar as is, and an existing target throws.
	 */
	private static void renameJar(File libDir, File libJarFile) {
		String id = null;
		try {
			ParsedApplication application = ConfigReader.read(libJarFile);
			if (application != null) {
				id = application.getId();
			}
		}
		catch (Exception e) {
		}
		if (id == null) {
			return; // there is no id
		}
		File libFile = new File(libDir, id + ".jar"); // target File
		if (libFile.getName().equals(libJarFile.getName())) {
			return; // no need to rename
		}
		if (libFile.exists()) {
			throw new RuntimeException("File '" + libFile + "' already exists.");
		}
		// If no file with that name can be created, the name from AppDirectories.toDirectoryName
		// is used instead.
		if (!createFileIfAbsent(libFile)) { // cannot create the target File
			libFile = new File(libDir, AppDirectories.toDirectoryName(id) + ".jar");
		}
		try {
			FileUtil3.moveFile(libJarFile, libFile);
		}
		catch (IOException e) {
			throw new RuntimeException("Could not rename '" + libJarFile + "' as '" + libFile + "'.", e);
		}
		
	}

	// tells whether the file can be created; a created file is deleted again
	private static boolean createFileIfAbsent(File file) {
		// An IOException counts as not creatable; a created probe file that cannot be deleted
		// throws.
		boolean created = false;
		try {
			created = file.createNewFile();
		}
		catch (IOException e) {
		}
		if (created) {
			if (!file.delete()) {
				throw new RuntimeException("Could not delete '" + file + "'.");
			}
		}
		return created;
	}

	static void zipPackage(VirtualSource source, File target) {
		writeZipFile(source, target);
	}

	static void unpackPackage(VirtualSource source, File target) {
		extractEntries(source, target);
	}

	static void scanEarXml(File destDir) {
		parseApplicationXml(destDir);
	}
	
}
