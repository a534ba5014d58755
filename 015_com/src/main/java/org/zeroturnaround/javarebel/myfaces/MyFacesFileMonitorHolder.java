/*
 * Holds file watchers per servlet context, used by the MyFaces integration to tell whether
 * configuration or reloadable class sources changed. getOrCreate and get map each context to one
 * holder, after first unwrapping a NoPluggabilityServletContext to its inner "sc" field. Each
 * holder keeps dirty watchers keyed by config directory, which isDirty polls together. It also
 * keeps per-classloader source watchers that registerWatchers builds once from the loader's rebel
 * sources; registerWatchers also adds those sources as a dirty watcher under a null directory key.
 */
package org.zeroturnaround.javarebel.myfaces;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class MyFacesFileMonitorHolder {
    private static final Map<RebelServletContext, MyFacesFileMonitorHolder> fileMonitors = Collections.synchronizedMap(new WeakIdentityHashMap<RebelServletContext, MyFacesFileMonitorHolder>());
    private static final Logger log = LoggerFactory.getLogger("MyFaces");

    /**
     * One combined watcher per config directory; the null key holds the watcher added by
     * registerWatchers.
     */
    private final Map<File, Watcher> dirtyWatchers = Collections.synchronizedMap(new HashMap<File, Watcher>());
    // ClassLoader (weakly referenced), DirWatcher[]
    private final Map<ClassLoader, DirWatcher[]> sourceWatchers = Collections.synchronizedMap(new WeakIdentityHashMap<ClassLoader, DirWatcher[]>());

    public static MyFacesFileMonitorHolder getOrCreate(RebelServletContext sc) {
        sc = convert(sc);

        // Locking the map across the get-then-put makes creation atomic, so concurrent callers for
        // one context share a single holder; the synchronizedMap wrapper alone guards only each
        // call separately.
        synchronized (fileMonitors) {
            MyFacesFileMonitorHolder holder = fileMonitors.get(sc);
            if (null == holder) {
                holder = new MyFacesFileMonitorHolder();
                fileMonitors.put(sc, holder);
            }
            return holder;
        }
    }

    /**
     * Returns null when no holder was created for the converted context; unlike getOrCreate it
     * never adds one.
     */
    public static MyFacesFileMonitorHolder get(RebelServletContext sc) {
        return fileMonitors.get(convert(sc));
    }

    public void addDirtyWatchers(File configDir, RebelSource[] rebelSrcs) {
        // Only the first registration for a directory counts; later calls with other sources for
        // the same directory are ignored.
        if (dirtyWatchers.containsKey(configDir)) {
            return;
        }
        dirtyWatchers.put(configDir, getWatchers(configDir, rebelSrcs));
    }

    public boolean isDirty() {
        boolean result = false;
        // The copy is taken under the map's lock, so the loop below works on a stable array even
        // if watchers are added meanwhile.
        Watcher[] watchers = dirtyWatchers.values().toArray(new Watcher[0]);

        for (Watcher w : watchers) {
            // hasChanged is evaluated before the ||, so every watcher is polled even after one has
            // reported a change; with the operands swapped, the rest would be skipped.
            result = w.hasChanged() || result;
        }
        return result;
    }

    public void registerWatchers(ClassLoader cl) {
        // Each loader is processed once; repeated calls return before touching the dirty watchers.
        if (sourceWatchers.containsKey(cl)) {
            return;
        }
        
        RebelSource[] rebelPaths = IntegrationFactory.getInstance().getRebelSources(cl);
        if (rebelPaths != null) {
            DirWatcher[] dirs = new DirWatcher[rebelPaths.length];
            for (int i = 0; i < rebelPaths.length; i++) {
                log.info("monitoring from cl rebelpath '{}'.", rebelPaths[i].getDir());
                // Source watchers only see class files that also pass the rebel source's own
                // filter.
                dirs[i] = DirWatcher.make(rebelPaths[i].getDir(), MultiPathFilter.make(ClassFilePathFilter.INSTANCE, new RebelSourcePathFilter(rebelPaths[i])));
            }
            sourceWatchers.put(cl, dirs);
        }

        // Runs even when rebelPaths is null, which yields an empty combined watcher. Because the
        // key is always null, only the first loader's sources become a dirty watcher; later
        // loaders' calls are skipped by addDirtyWatchers.
        addDirtyWatchers(null, rebelPaths);
    }

    public DirWatcher[] getWatchers(ClassLoader cl) {
        return sourceWatchers.get(cl);
    }

    private Watcher getWatchers(File configDir, RebelSource[] rebelPaths) {
        log.info("monitoring from source '{}'.", configDir);
        // One slot per rebel source, plus one for the config directory when it exists, placed
        // last. For example, 2 sources and a real directory give 3 watchers: indices 0 and 1 for
        // the sources, 2 for the directory.
        DirWatcher[] dirs = new DirWatcher[(rebelPaths != null ? rebelPaths.length : 0) + (configDir != null && configDir.isDirectory() ? 1 : 0)];
        if (rebelPaths != null) {
            for (int i = 0; i < rebelPaths.length; i++) {
                log.info("monitoring from rebelpath '{}'.", rebelPaths[i].getDir());
                dirs[i] = DirWatcher.make(rebelPaths[i].getDir(), new RebelSourcePathFilter(rebelPaths[i]));
            }
        }
        if (configDir != null && configDir.isDirectory()) {
            dirs[dirs.length - 1] = DirWatcher.make(configDir, null);
        }
        return MultiWatcher.make(dirs);
    }

    /**
     * A context whose class name contains NoPluggabilityServletContext is replaced by the value of
     * its "sc" field, so the wrapper and the context it holds map to the same holder. On any
     * failure, including a failed cast, the original object is used.
     */
    private static RebelServletContext convert(RebelServletContext sc) {
        RebelServletContext res = sc;
        if (null != sc) {
            Class<?> cls = sc.getClass();
            if (cls.getName().contains("NoPluggabilityServletContext")) {
                try {
                    Field f = ReflectionUtil.getDeclaredField(cls, "sc");
                    res = (RebelServletContext) f.get(sc);
                    log.info("Using " + MiscUtil.identityToString(res) + " instead of " + MiscUtil.identityToString(sc));
                } catch (Throwable t) {
                    log.info("Could not get facade of servlet context " + MiscUtil.identityToString(sc));
                }
            }
        }
        return res;
    }
}
