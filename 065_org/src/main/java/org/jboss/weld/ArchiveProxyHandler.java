/*
 * Wraps an archive object so that files in JRebel source directories show up through its "exists"
 * and "entries" calls, and sends every other call to the wrapped target unchanged. When it is
 * built, it asks the target by reflection whether "WEB-INF/classes" exists, and from that picks
 * the prefix under which classpath sources appear. exists and entries use that prefix for
 * classpath sources and no prefix for web sources. resolveToRebelUrl turns a name into a file or
 * jar URL taken from the first source that holds it.
 */
package org.jboss.weld;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;

class ArchiveProxyHandler implements MethodHandler {
    private static final Logger log = LoggerFactory.getLogger("Weld2");
    /**
     * Never null after construction: a null argument becomes an empty array, so the loops below
     * need no null checks.
     */
    private final RebelSource[] rebelClasspathSources;
    private final RebelSource[] rebelWebSources;
    private Object target;
    /**
     * Computed once in the constructor and then fixed; it selects between "/WEB-INF/classes/" and
     * "/classes/" in getPrefix.
     */
    private boolean isWarBDA;

    ArchiveProxyHandler(Object target, RebelSource[] rebelSources, RebelSource[] rebelWebSources) {
        this.target = target;
        this.rebelClasspathSources = rebelSources != null ? rebelSources : new RebelSource[]{};
        this.rebelWebSources = rebelWebSources != null ? rebelWebSources : new RebelSource[]{};
        isWarBDA = isWarBDA(target);
    }

    private static boolean isWarBDA(Object target) {
        Method m;
        try {
            // getDeclaredMethod looks only at methods declared on the target's own runtime class,
            // not inherited ones. Any reflection failure is logged and makes the result false,
            // which gives the "/classes/" prefix.
            m = target.getClass().getDeclaredMethod("exists", String.class);
            return (Boolean) m.invoke(target, "WEB-INF/classes");
        } catch (NoSuchMethodException e) {
            log.error("isWarBDA failed on {} with {}", target, e);
        } catch (InvocationTargetException e) {
            log.error("isWarBDA failed on {} with {}", target, e);
        } catch (IllegalAccessException e) {
            log.error("isWarBDA failed on {} with {}", target, e);
        }
        return false;
    }

    public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
        // A true answer from the JRebel sources is returned at once. A false one falls through to
        // the last line, so the target's own answer is still used.
        if ("exists".equals(thisMethod.getName())) {
            boolean exists = exists((String) args[0]);
            if (exists) {
                return exists;
            }
        } else if ("entries".equals(thisMethod.getName())) {
            // The JRebel names go into the LinkedHashSet first and the target's entries are
            // appended after them. A name found in both places is kept once, in its first
            // position.
            Set<String> items = entries();
            // thisMethod is the overridden method of the proxied class, so it is invoked on the
            // real target, which must return an Enumeration.
            items.addAll(Collections.list((Enumeration) thisMethod.invoke(target, args)));
            return Collections.enumeration(items);
        }
        // Reached for every other method, and for exists when no JRebel source has the name.
        return thisMethod.invoke(target, args);
    }

    public boolean exists(String name) throws IOException {
        String prefix = getPrefix();
        for (RebelSource rebelSource : rebelClasspathSources) {
            // Classpath sources are checked with the prefix removed, so in a WAR the name
            // "/WEB-INF/classes/a/B.class" is looked for at <dir>/a/B.class. Web sources use the name as it is.
            if (name.startsWith(prefix) && new File(rebelSource.getDir(), name.substring(prefix.length()).replace('/', File.separatorChar)).exists()) {
                return true;
            }
        }

        for (RebelSource rebelSource : rebelWebSources) {
            File input = new File(rebelSource.getDir(), name.replace('/', File.separatorChar));
            if (input.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a new mutable set on each call, because invoke adds the target's entries to it.
     * Example in a WAR: classpath file <dir>/a/B.class gives "/WEB-INF/classes/a/B.class", while
     * web file <dir>/css/x.css gives "css/x.css".
     */
    public Set<String> entries() {
        Set<String> enums = new LinkedHashSet<String>();
        for (RebelSource rebelSource : rebelClasspathSources) {
            getListOfFiles(rebelSource.getDir(), enums, rebelSource.getDir(), getPrefix());
        }
        for (RebelSource rebelSource : rebelWebSources) {
            getListOfFiles(rebelSource.getDir(), enums, rebelSource.getDir(), "");
        }
        return enums;
    }

    private String getPrefix() {
        return isWarBDA ? "/WEB-INF/classes/" : "/classes/";
    }

    /**
     * Walks the tree recursively and adds both files and directories. archive stays the root of
     * the walk, so each name is relative to the source directory and not to the current
     * subdirectory.
     */
    void getListOfFiles(File directory, Set<String> files, File archive, String prefix) {
        // A null or non-directory source, or a listFiles failure that returns null, adds nothing.
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] fileList = directory.listFiles();
        if (fileList == null) {
            return;
        }

        for (File aList : fileList) {
            // The +1 drops the separator after the root. For root /src/web and file
            // /src/web/css/a.css this gives "css/a.css".
            String fileName = aList.getAbsolutePath().substring(archive.getAbsolutePath().length() + 1);
            // Entries are always separated by /
            fileName = fileName.replace(File.separatorChar, '/');
            if (!aList.isDirectory()) {
                // The manifest is not listed as an entry
                if (!fileName.equals("META-INF/MANIFEST.MF")) {
                    files.add(prefix + fileName);
                }
            } else {
                files.add(prefix + fileName);
                getListOfFiles(aList, files, archive, prefix);
            }
        }
    }

    /**
     * Classpath sources are tried before web sources, and the first non-null URL wins. The name is
     * used as given, with no prefix removed, so the result is null when no source holds it.
     */
    public URL resolveToRebelUrl(String name) {
        for (RebelSource rebelSource : rebelClasspathSources) {
            URL url = resolveToRebelUrl(rebelSource, name);
            if (url != null) {
                return url;
            }
        }
        for (RebelSource rebelSource : rebelWebSources) {
            URL url = resolveToRebelUrl(rebelSource, name);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    /**
     * Existence is checked against getDir for both kinds of source. A directory source gives a
     * file: URL. A jar source gives "jar:<jar file URI>!/<name>". A source of neither kind, a
     * missing file or a malformed URL gives null.
     */
    private URL resolveToRebelUrl(RebelSource rebelSource, String name) {
        String processedName = name.replace('/', File.separatorChar);
        File input = new File(rebelSource.getDir(), processedName);
        if (input.exists()) {
            if (rebelSource.isDir()) {
                File file = new File(rebelSource.getDir(), processedName);
                try {
                    return file.toURI().toURL();
                } catch (MalformedURLException e) {
                    log.debug("Failed to expand archive {} URI to URL", file);
                    log.error(e);
                    return null;
                }
            } else if (rebelSource.isJar()) {
                try {
                    return new URL("jar:" + rebelSource.getFile().toURI() + "!/" + name);
                } catch (MalformedURLException e) {
                    log.debug("Failed to expand archive {} URI to URL", input);
                    log.error(e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Calls a getURI method declared on the archive's own class, with no arguments. Any reflection
     * failure is logged and returns null.
     */
    private static URI getArchiveURI(Object archive) {
        Method getURI;
        try {
            getURI = archive.getClass().getDeclaredMethod("getURI");
            return (URI) getURI.invoke(archive, null);
        } catch (NoSuchMethodException e) {
            logReflectionError(archive, e);
        } catch (InvocationTargetException e) {
            logReflectionError(archive, e);
        } catch (IllegalAccessException e) {
            logReflectionError(archive, e);
        }
        return null;
    }

    /**
     * Logs the archive at debug level and the exception itself at error level.
     */
    private static void logReflectionError(Object archive, Exception e) {
        log.debug("Error calling method getURI on archive {}", archive);
        log.error(e);
    }
}
