/*
 * Serves the entries of one JAR file as resources, keeping an in-memory index of entry names and
 * timestamps and extracting the archive into a cache directory on demand. Lookups call
 * checkForUpdates first, which compares the file's modification time with the last one seen and
 * rescans the index through reload when it differs. Methods needing real files call
 * ensureExtracted, which extracts the whole JAR the first time and later applies changes against a
 * snapshot of the index. checkForUpdates, reload and ensureExtracted are synchronized on the
 * instance.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class JarResource
    implements ResourceLookup, ResourceAccess, ResourceSource
{

    public JarResource(File jarFile)
    {
        this(null, jarFile, AcceptAllFilter.INSTANCE);
    }

    public JarResource(File jarFile, ClassFilter2 classFilter)
    {
        this(null, jarFile, classFilter);
    }

    public JarResource(Invalidatable parent, File jarFile)
    {
        this(parent, jarFile, AcceptAllFilter.INSTANCE);
    }

    public JarResource(Invalidatable parent, File jarFile, ClassFilter2 classFilter)
    {
        extracted = false;
        // Long.MIN_VALUE never equals a real timestamp, so the first checkForUpdates reloads
        // whenever the JAR is readable. Until then the entry list is empty.
        lastModified = -9223372036854775808L;
        entries = new HashMap();
        names = new KeySetNames(entries.keySet());
        this.parent = parent;
        this.jarFile = jarFile;
        filter = classFilter;
    }

    public String toString()
    {
        return (new StringBuffer()).append("JAR [").append(jarFile.getPath()).append("]").toString();
    }

    /**
     * parent.invalidate() runs on every check, whether or not anything changed. A time of 0 is
     * skipped, since File.lastModified returns 0 when the file is missing or unreadable, so the
     * old index stays in place.
     */
    protected synchronized void checkForUpdates()
    {
        if(parent != null)
            parent.invalidate();
        long l = jarFile.lastModified();
        if(l != lastModified && l != 0L)
        {
            lastModified = l;
            reload();
            return;
        } else
        {
            return;
        }
    }

    /**
     * The index is replaced rather than edited, so names is rebuilt over the new key set. The
     * empty name maps to the JAR's own time, so it is always present as an entry. Clearing
     * extracted makes the next file access refresh the cache.
     */
    protected synchronized void reload()
    {
        if(RebelLogger.isEnabled())
            RebelLogger.log((new StringBuffer()).append(toString()).append(" update detected.").toString());
        entries = ResourceScanner.scanEntries(jarFile, filter);
        entries.put("", new Long(lastModified));
        names = new KeySetNames(entries.keySet());
        extracted = false;
    }

    /**
     * checkForUpdates runs first so that a reload can clear extracted before it is tested. The
     * snapshot is copied after extraction, so the next update compares against the index the cache
     * now reflects.
     */
    private synchronized void ensureExtracted()
    {
        checkForUpdates();
        if(!extracted)
        {
            if(snapshot == null)
                cacheDir = ContentArchiver.extract(jarFile);
            else
                ContentArchiver.update(jarFile, snapshot, cacheDir);
            extracted = true;
            snapshot = new HashMap(entries);
        }
    }

    public Resource getLocalResource(String name)
    {
        return findEntry(name);
    }

    public Resource[] getLocalResources(String name)
    {
        return ResourceUtil.asArray(getLocalResource(name));
    }

    public Set getAllEntries()
    {
        checkForUpdates();
        return names.getAllEntries();
    }

    public Set getEntriesFor(String name)
    {
        checkForUpdates();
        return names.getEntriesFor(name);
    }

    public ResourceEntry findEntry(String name)
    {
        checkForUpdates();
        if(!containsEntry(name))
            return null;
        else
            return new ResourceEntry(name, this);
    }

    public boolean hasResource(String name)
    {
        checkForUpdates();
        return containsEntry(name);
    }

    private File getResourceFile(String name)
    {
        // The filter is tested before ensureExtracted, so excluded names never trigger an
        // extraction. The name must also still be in the index and exist on disk.
        if(!filter.isClassIncluded(name))
            return null;
        ensureExtracted();
        if(!containsEntry(name))
        {
            return null;
        } else
        {
            File result = toFile(name);
            return result.exists() ? result : null;
        }
    }

    public byte[] getResourceBytes(String name)
    {
        File resourceFile = getResourceFile(name);
        return resourceFile == null ? null : FileUtils.readFileBytes(resourceFile);
    }

    public URL getResourceUrl(String name)
    {
        File resourceFile = getResourceFile(name);
        return resourceFile == null ? null : FileUtils.toUrl(resourceFile);
    }

    public String getResourceText(String name)
    {
        File resourceFile = getResourceFile(name);
        return resourceFile == null ? null : resourceFile.getPath();
    }

    /**
     * Unlike getResourceFile, this returns the path even when the name is not in the index.
     */
    public String mapResourceName(String name)
    {
        if(!filter.isClassIncluded(name))
            return null;
        ensureExtracted();
        return toFile(name).getPath();
    }

    public long getLastModified(String name)
    {
        checkForUpdates();
        if(!containsEntry(name))
        {
            return 0L;
        } else
        {
            // A listed entry with a null value falls back to the JAR's own time.
            Object obj = (Long)entries.get(name);
            return obj == null ? lastModified : ((Long) (obj)).longValue();
        }
    }

    public long getSize(String s)
    {
        ensureExtracted();
        return !containsEntry(s) ? 0L : toFile(s).length();
    }

    public URL getUrl(String s)
    {
        ensureExtracted();
        return FileUtils.toUrl(toFile(s));
    }

    public String getResourceName(String s)
    {
        ensureExtracted();
        return toFile(s).getPath();
    }

    /**
     * True only when the extracted path is a directory.
     */
    public boolean exists(String s)
    {
        ensureExtracted();
        return toFile(s).isDirectory();
    }

    public byte[] readBytes(String s)
        throws ResourceNotFoundException
    {
        ensureExtracted();
        return FileUtils.readFileBytes(resolveFile(s));
    }

    public InputStream openStream(String s)
        throws ResourceNotFoundException
    {
        ensureExtracted();
        return FileUtils.openFileStream(resolveFile(s));
    }

    private boolean containsEntry(String s)
    {
        return entries.containsKey(s);
    }

    private File toFile(String s)
    {
        return new File(cacheDir, s);
    }

    /**
     * Throws ResourceNotFoundException, logged when logging is on, if the name has left the index
     * or its extracted file is gone.
     */
    private File resolveFile(String s)
        throws ResourceNotFoundException
    {
        if(!containsEntry(s))
        {
            if(RebelLogger.isEnabled())
                RebelLogger.log((new StringBuffer()).append("JAR '").append(jarFile).append("' does not contain resource '").append(s).append("' any more.").toString());
            throw new ResourceNotFoundException(s);
        }
        File file = new File(cacheDir, s);
        if(!file.exists())
        {
            if(RebelLogger.isEnabled())
                RebelLogger.log((new StringBuffer()).append("File '").append(file).append("' not found for resource '").append(s).append("' any more.").toString());
            throw new ResourceNotFoundException(s);
        } else
        {
            return file;
        }
    }

    private final Invalidatable parent;
    private final File jarFile;
    private final ClassFilter2 filter;
    private long lastModified;
    /**
     * Maps entry names to Long timestamps. reload swaps in a new map, and the empty name holds the
     * JAR's time.
     */
    private Map entries;
    private EntrySetProvider names;
    private File cacheDir;
    private boolean extracted;
    /**
     * Copy of entries taken at the last extraction. It is null until then, which is how
     * ensureExtracted chooses a full extract over an update.
     */
    private Map snapshot;
}
