/*
 * Serves resources from one directory on disk and applies a ResourceFilter to requested paths.
 * findFile asks the shared DirectoryCache first and falls back to the file system only when the
 * answer is UNKNOWN. When a parent Refreshable reports a new interval, the cache is evicted. On
 * Windows and macOS the cache is case-insensitive unless case sensitivity is forced, and forcing
 * also makes getFileForPath compare canonical paths. Reads, lengths, timestamps, hashes and URLs
 * resolve paths straight against the directory without consulting the cache.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import com.talnolio.javarebel.internalsdk.LiveDirSource;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public final class DirectorySource2 implements FileExistence,
        ArchiveResourceSource, VirtualFileAccess, RebelSource, LiveDirSource {

    private static final Logger2 log = Logger2.getLogger("Core-Virtual");

    private static final String CURRENT_DIR = ".";
    private static final String PARENT_DIR = "..";
    /**
     * With '/' as separator this is "/./"; canonicalize uses it to spot a dot segment in the
     * middle of a path.
     */
    private static final String DOT_SEGMENT = File.separator + '.' + File.separator;

    /**
     * Decides which case mode of DirectoryCache a source gets unless sensitivity is forced.
     */
    private static final boolean caseInsensitiveOs = EnvironmentUtil.isWindows() || EnvironmentUtil.isMac();

    private final Refreshable parent;
    /**
     * Last parent interval seen; checkParentStamp evicts the path cache whenever the parent
     * reports a different one.
     */
    private long parentStamp = 0L;

    protected final File dir;
    final ResourceFilter filter;

    /**
     * Set only by ensureCaseSensitive; turns on the canonical path comparison in getFileForPath.
     */
    private boolean caseSensitiveForced = false;
    /**
     * Volatile because ensureCaseSensitive can swap it for the case-sensitive cache after
     * construction.
     */
    private volatile DirectoryCache pathCache;

    /**
     * Built lazily by getURL and then reused for every URL of this source.
     */
    private String canonicalUrl;

    /** The directory's paths as a live source was handed them (LiveDirSource); null until set. */
    private volatile Set cache;

    /**
     * Defaults to an accept-all filter and forced case sensitivity.
     */
    public DirectorySource2(File dir) {
        this(null, dir, null, true);
    }

    public DirectorySource2(File dir, ResourceFilter filter, boolean forceCaseSensitive) {
        this(null, dir, filter, forceCaseSensitive);
    }

    public DirectorySource2(Refreshable parent, File dir) {
        this(parent, dir, null, true);
    }


    private DirectorySource2(Refreshable parent, File dir, ResourceFilter filter, boolean forceCaseSensitive) {
        try {
            // On IOException the given File is kept unchanged and the error only logged.
            dir = dir.getCanonicalFile();
        } catch (IOException exception) {
            log.error(null, exception);
        }
        this.parent = parent;

        if (parent != null) {
            parentStamp = parent.getInterval();
        }

        this.dir = dir;
        this.filter = filter == null ? AcceptAllFilter.ACCEPT_ALL : filter;

        // Example: on Windows with forceCaseSensitive true the source gets the case-sensitive
        // cache and caseSensitiveForced; with false it shares the case-insensitive one. On Linux
        // both cases use the case-sensitive cache.
        if (forceCaseSensitive && caseInsensitiveOs) {
            ensureCaseSensitive();
        } else {
            // case-sensitivity does not depend on forceCaseSensitive for Linux
            pathCache = DirectoryCache.getInstance(dir, !caseInsensitiveOs);
        }
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public Set getCache() {
        return cache;
    }

    @Override
    public void setCache(Set cache) {
        this.cache = cache;
    }

    @Override
    public String toString() {
        return "Dir [" + getDir().getPath() + ", " + filter + "]";
    }

    public void ensureCaseSensitive() {
        // Returns early on a case-sensitive OS or when the current cache is already
        // case-sensitive, so repeated calls change nothing.
        if (!caseInsensitiveOs || (pathCache != null && pathCache.isCaseSensitive())) {
            return;
        }
        pathCache = DirectoryCache.getInstance(dir, true);
        caseSensitiveForced = true;
        if (log.isInfoEnabled()) {
            log.info("Directory '" + dir + "' is forced case sensitive.");
        }
    }


    @Override
    public boolean isDir() {
        return true;
    }

    @Override
    public boolean isJar() {
        return false;
    }

    @Override
    public File getFile() {
        return dir;
    }

    @Override
    public boolean hasPatterns() {
        // Any filter not equal to the accept-all one counts as having patterns.
        return !AcceptAllFilter.ACCEPT_ALL.equals(filter);
    }

    @Override
    public boolean acceptPath(String path) {
        return filter.accepts(path);
    }

    /**
     * Refreshes the parent before reading its interval; a changed value evicts the path cache so
     * the next lookup does not answer from stale entries.
     */
    protected void checkParentStamp() {
        if (parent != null) {
            parent.refresh();
            long newParentStamp = parent.getInterval();
            if (parentStamp != newParentStamp) {
                parentStamp = newParentStamp;
                pathCache.evict();
            }
        }
    }

    @Override
    public final VirtualResource2 getVirtualResource(String path) {
        File file = getResourceFile(path);
        if (file == null) {
            return null;
        }
        if (log.isInfoEnabled()) {
            log.info("File '" + file + "' found for resource '" + path + "'.");
        }
        return new VirtualResource2(path, this);
    }

    private File getResourceFile(String path) {
        return findFile(path, true);
    }

    private File findFile(String path, boolean checkCase) {
        StopWatch sw = PerfTimer.start("Dir.getVirtualResourceFile");
        try {
            // Filtered-out paths count as absent without touching the cache or the disk.
            if (!filter.accepts(path)) {
                return null;
            }

            checkParentStamp();

            ResourcePerfReporter.incDirRequests();

            // Both definite answers count as cache hits. An EXISTS answer returns the file without
            // the canonical case check, relying on the case mode of the cache chosen in the
            // constructor.
            PathState doesExist = cachedPathExists(path);
            if (doesExist == PathState.DOES_NOT_EXIST) {
                ResourcePerfReporter.incDirCacheHits();
                return null;
            }
            else if (doesExist == PathState.EXISTS) {
                ResourcePerfReporter.incDirCacheHits();
                return new File(dir, path);
            }

            // UNKNOWN: the cache could not decide, so the disk is checked.
            return getFileForPath(path, checkCase);
        } finally {
            sw.stop();
        }
    }

    private File getFileForPath(String path, boolean checkCase) {
        StopWatch sw = PerfTimer.start("Dir.getFileForPath");
        try {
            File file = new File(dir, path);
            if (!FileHelper.fileExists(file)) {
                return null;
            }
            // With forced case sensitivity, accept the file only if its canonical path matches
            if (!checkCase || !caseSensitiveForced) {
                return file;
            }
            // Example: on a case-insensitive disk holding "Foo.class", a request for "foo.class"
            // exists, but its canonical path ends in "Foo.class", so null is returned.
            String actualPath = file.getPath();
            try {
                String path2 = FileHelper.getCanonicalPath(file);
                if (path2.equals(actualPath) || path2.equals(canonicalize(actualPath))) {
                    return file;
                } else {
                    return null;
                }
            } catch (IOException e) {
                log.error(null, e);
                // If the canonical path cannot be read, the file is accepted rather than hidden.
                return file;
            }
        } finally {
            sw.stop();
        }
    }

    @Override
    public boolean containsPath(String path) {
        return fileExists(path, true);
    }

    @Override
    public boolean fileExists(String path, boolean checkCase) {
        File file = findFile(path, checkCase);
        return file != null;
    }

    /**
     * Neither the cache nor the disk is consulted, so any accepted path yields a path string even
     * for a missing file.
     */
    @Override
    public String getVirtualPath(String path) {
        if (!filter.accepts(path)) {
            return null;
        }
        File file = resolveFile(path);
        return file.getPath();
    }

    @Override
    public Resource getLocalResource(String path) {
        return getVirtualResource(path);
    }

    @Override
    public Resource[] getLocalResources(String path) {
        return ResourceUtil.asArray(getLocalResource(path));
    }

    @Override
    public RebelSource[] getSources() {
        return getSources2();
    }

    @Override
    public RebelSource[] getSources2() {
        return new RebelSource[] {this};
    }

    @Override
    public Set<String> getAllPaths() {
        // The empty string stands for the directory itself and is present even when the walk
        // fails.
        Set paths = new HashSet(100);
        paths.add("");
        String dirString = null;
        try {
            final String dirPath = dir.getPath();
            final Path root = dir.toPath();
            dirString = dirPath + (dirPath.endsWith(File.separator) ? "" : File.separator);
            final int prefixLength = dirString.length();
            Files.walkFileTree(root, new PathCollector(this, root, paths, prefixLength));
        } catch (IOException e) {
            // A failed walk is logged, and the paths gathered before the failure are still
            // returned.
            DirectorySource2.log.warn("Reading dir {} failed with: {}", new Object[]{this.dir, e.getMessage(), e});
        }
        return paths;
    }

    @Override
    public Set<String> getSubPaths(String firstLevelPath) {
        return FileHelper.listDirectoryPaths(dir, firstLevelPath, filter);
    }

    @Override
    public long getLastModified(String path) {
        File file = resolveFile(path);
        return FileHelper.lastModified(file);
    }

    @Override
    public long getLength(String path) {
        File file = resolveFile(path);
        return FileHelper.fileLength(file);
    }

    @Override
    public URL getURL(String path) {
        try {
            // calculate base directory URL only once
            if (canonicalUrl == null) {
                canonicalUrl = FileHelper.toUrl(dir).toString();
            }
            // Separators become '/' and runs of slashes collapse, so the relative path can be
            // appended to the directory URL.
            final StringBuilder sb = DirectoryCache.normalizeSlashes(path.replace(File.separatorChar, '/'));
            int first = 0;
            final int length = sb.length();
            // Example: "//a//b" normalizes to "/a/b" and the loop skips one slash, giving "a/b"; a
            // lone "/" is kept because the loop needs more than one character left.
            while (length > first + 1 && sb.charAt(first) == '/') {
                first++;
            }
            return new URL(canonicalUrl + sb.substring(first));
        } catch (MalformedURLException e) {
            // Wrapped unchecked, so callers receive a RuntimeException when the path forms an
            // invalid URL.
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] readBytes(String path) throws ResourceRemovedException {
        File file = resolveFile(path);
        // A missing file raises ResourceRemovedException instead of a read error, and the same
        // check guards openStream.
        if (!FileHelper.fileExists(file)) {
            if (log.isInfoEnabled()) {
                log.info("File '" + file + "' not found for resource '" + path + "' any more.");
            }
            throw new ResourceRemovedException(path);
        }
        return FileHelper.readBytes(file);
    }

    @Override
    public InputStream openStream(String path) throws ResourceRemovedException {
        File file = resolveFile(path);
        if (!FileHelper.fileExists(file)) {
            if (log.isInfoEnabled()) {
                log.info("File '" + file + "' not found for resource '" + path + "' any more.");
            }
            throw new ResourceRemovedException(path);
        }
        return FileHelper.openInputStream(file);
    }

    @Override
    public String getHash(String path) {
        File file = resolveFile(path);
        // The file's path string serves as the hash, so the same path under this directory always
        // gives the same value.
        return file.getPath();
    }

    @Override
    public boolean exists(String path) {
        File file = resolveFile(path);
        return FileHelper.isDirectory(file);
    }


    // Resolves "." and ".." segments; returns null if the path climbs above its root.
    public static String canonicalize(String path) {
        // Fast path: a string without a leading '.', any "..", or a "/./" segment is returned
        // unchanged.
        if (path.startsWith(CURRENT_DIR) || path.contains(PARENT_DIR) || path.contains(DOT_SEGMENT)) {
            List<String> pathItems = new ArrayList<String>();
            boolean isPossible = true;
            // StringTokenizer skips repeated separators, so "a//b" yields just two items and no
            // empty tokens reach the loop.
            StringTokenizer tokenizer = new StringTokenizer(path, File.separator);
            while (tokenizer.hasMoreTokens()) {
                String pathItem = tokenizer.nextToken();
                if (PARENT_DIR.equals(pathItem)) {
                    // Example: with '/' as separator, "a/../../b" drops "a", then finds the list
                    // empty at the second ".." and returns null.
                    if (pathItems.isEmpty()) {
                        isPossible = false;
                        break;
                    }
                    pathItems.remove(pathItems.size() - 1);
                } else if (!CURRENT_DIR.equals(pathItem)) {
                    // Single "." tokens are dropped; every other token becomes a path item.
                    pathItems.add(pathItem);
                }
            }
            String canonicalPath = null;
            if (isPossible) {
                StringBuilder canonicalPathBuf = new StringBuilder();
                Iterator it = pathItems.iterator();
                while (it.hasNext()) {
                    canonicalPathBuf.append((String) it.next());
                    if (it.hasNext()) {
                        canonicalPathBuf.append(File.separator);
                    }
                }
                canonicalPath = canonicalPathBuf.toString();
            }
            if (log.isInfoEnabled()) {
                log.info("Getting absolute path: " + path + " -> " + canonicalPath);
            }
            return canonicalPath;
        }
        return path;
    }

    /**
     * No filter, cache or existence check; each caller decides how to treat a missing file.
     */
    private File resolveFile(String path) {
        return new File(dir, path);
    }

    private PathState cachedPathExists(String path) {
        StopWatch sw = PerfTimer.start("Dir.cachePathExists");
        try {
            // Hands back PathState.UNKNOWN whenever the cache has no index.
            return pathCache.lookup(path);
        } finally {
            sw.stop();
        }
    }
}
