/*
 * Tracks one class loaded through a ClassLoaderState: its current Resource, recorded modification
 * times, whether reload checks are on, and whether a reload is still unfinished. checkModified and
 * checkReload detect a change, and reloadClass applies it. Changes are detected from the time a
 * ModifiedTimeListener reports when file watching installed one, and otherwise by polling
 * resource.lastModified(). reloadClass refreshes the class info, reconciles inner classes,
 * redefines the loaded class through redefineProxy, updates the accessor and fires reload
 * listeners. loadManaged and loadAccessor define the class and its accessor, and the constructor
 * registers the instance with ClassRegistry.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Scalar state is volatile so check threads see fresh values; the references set and the
 * previousModified compare-and-update are guarded by this instance's monitor.
 */
public class ManagedClass {
    /**
     * Owner class reloader.
     */
    private final ClassLoaderState reloader;

    /**
     * Public and managed class name.
     */
    private final String publicClassName;

    /**
     * Current resource the class is representing.
     */
    private volatile Resource resource;
    /**
     * Public properties of class.
     */
    private final RebelClassInfo classInfo;
    /**
     * Whether object poll changes.
     */
    private volatile boolean pollChanges;
    /**
     * Key to lookup constant pool cache.
     */
    private final int constPoolCacheKey;

    /**
     * Collection of eventual referring managed classes.
     */
    private Collection references;

    /**
     * Starts equal to the global ReloadCounter.counter, so checkModified skips the timestamp check
     * until that counter moves on.
     */
    private volatile int counter = ReloadCounter.counter;

    /** Time stamp that was recorded last time. */
    private volatile long previousModified;

    /**
     * Whether reload checks are performed for this class.
     */
    private volatile boolean isReloadCheckEnabled;

    /**
     * True if class has been partly reloaded while a redefinition was active.
     */
    private volatile boolean partiallyReloaded;

    /**
     * Listener notified before reload checks.
     */
    private volatile ReloadCheckListener reloadCheckListener;

    /**
     * Time stamp reported by the file listener.
     */
    private volatile long currentModified;

    /**
     * Non-null only when file watching is on and the resource maps to an existing file; while set,
     * isModified reads currentModified instead of polling the resource.
     */
    private FileEventListener fileListener;

    /** Should the class be redefined on init. */
    private volatile boolean redefineOnInit;

    /**
     * Per-thread stack of managed loads, used to detect circular loading.
     */
    private ThreadLocal managedClassCircularity = new LoadStackHolder(this);

    /**
     * @param reloader owner
     * @param publicClassName name
     */
    public ManagedClass(ClassLoaderState reloader, String publicClassName, Resource r, RebelClassInfo classInfo, int constPoolCacheKey,
        boolean redefineOnInit) {
        this.reloader = reloader;
        this.publicClassName = publicClassName;
        this.resource = r;
        // Seeding with the resource's current time means isModified reports true only after that
        // time changes.
        this.previousModified = r.lastModified();
        this.classInfo = classInfo;

        // Must follow the resource assignment, because the default depends on the resource type;
        // reload checks start enabled exactly when polling is on.
        setDefaultPollChanges();
        this.isReloadCheckEnabled = pollChanges;

        this.constPoolCacheKey = constPoolCacheKey;
        this.redefineOnInit = redefineOnInit;

        // The instance is registered before any file listener is attached.
        ClassRegistry.register(this);

        // destroy tests the same flag, so a listener added here is the one it removes.
        if (ReloadSupport.isFileWatchEnabled()) {
            initFileSystemEvents();
        }
    }

    /**
     * Undoes initFileSystemEvents; it does nothing when file watching is off.
     */
    public void destroy() {
        if (ReloadSupport.isFileWatchEnabled()) {
            clearFileSystemEvents();
        }
    }

    /**
     * On a null URL or a file that does not exist, no listener is added, fileListener stays null
     * and isModified falls back to polling.
     */
    private void initFileSystemEvents() {
        URL url = this.resource.toURL();
        if (url == null) {
            return;
        }

        // A class inside a jar is watched through the jar file itself, so any change to the
        // archive updates the time.
        if (ResourceUtils.isJarURL(url)) {
            url = ResourceUtils.extractJarFileURL(url);
        }

        File f = ResourceUtils.getFile(url);
        if (!f.exists()) {
            return;
        }

        // The listener writes into currentModified, which isModified compares against
        // previousModified.
        this.fileListener = new ModifiedTimeListener(this);
        ResourceIntegrationFactory.getInstance().addFileListener(f, this.fileListener);
    }

    private void clearFileSystemEvents() {
        ResourceIntegrationFactory.getInstance().removeFileListener(this.fileListener);
        this.fileListener = null;
    }

    /**
     * Clearing first stops the old listener updating currentModified before the new resource's
     * file is watched.
     */
    private void resetFileSystemEvents() {
        clearFileSystemEvents();
        initFileSystemEvents();
    }

    /**
     * @return the resource
     */
    public Resource getResource() {
        return this.resource;
    }

    /**
     * @param resource the resource to set
     */
    public void setClassResource(Resource resource) {
        // previousModified is not reset here, so the next check compares the new resource's time
        // with the time recorded for the old one and reports a change when they differ.
        this.resource = resource;

        if (ReloadSupport.isFileWatchEnabled()) {
            resetFileSystemEvents();
        }
    }

    /**
     * @param reloadCheckListener the reloadCheckListener to set
     */
    public void setReloadCheckListener(ReloadCheckListener reloadCheckListener) {
        this.reloadCheckListener = reloadCheckListener;
    }

    /**
     * @return Returns the properties.
     */
    public RebelClassInfo getClassInfo() {
        return this.classInfo;
    }

    ClassLoaderState getReloader() {
        return this.reloader;
    }

    /**
     * ModifiedTimeListener calls this with the file's time on change and with 0 on removal.
     */
    void setCurrentModified(long currentModified) {
        this.currentModified = currentModified;
    }

    /**
     * Registers a managed class that refers to this one.
     */
    public synchronized void addReference(ManagedClass other) {
        // A class is never recorded as referring to itself.
        if (other == this) {
            return;
        }
        if (this.references == null) {
            // Created on first use; being a set, adding the same referrer twice keeps one entry.
            this.references = WeakUtil.createWeakHashSet();
        }
        this.references.add(other);
        LogSettings.log("Added reference to '" + this.publicClassName + "': '" + other.publicClassName + "'.");
    }

    private synchronized Collection getReferences() {
        // Returns a copy taken under the lock so callers can iterate without holding the monitor,
        // or null when no reference was ever added.
        return this.references == null ? null : new ArrayList<ManagedClass>(this.references);
    }

    /**
     * @param stream
     */
    public void dump(PrintWriter stream) {
        // Writes name, URL, referrers, any check listener and any reload listeners for
        // diagnostics; sections whose data is null are omitted.
        stream.println();
        stream.print("Name: ");
        stream.println(this.publicClassName);
        stream.print("URL: ");
        stream.println(this.resource.toURL());

        // Iterates the snapshot copy, so concurrent addReference calls cannot disturb the loop.
        Collection references = getReferences();
        if (references != null) {
            stream.print("Referenced by: ");
            Iterator iterator = references.iterator();
            while (iterator.hasNext()) {
                stream.print(((ManagedClass) iterator.next()).publicClassName);
                if (iterator.hasNext()) {
                    stream.print(", ");
                }
            }
            stream.println();
        }
        if (this.reloadCheckListener != null) {
            stream.print("ReloadCheckListener: ");
            stream.println(this.reloadCheckListener);
        }

        Collection reloadListeners = SDKReloaderImpl.getReloadListenersForDebug(this.classInfo.getLoadedClass());
        if (reloadListeners != null) {
            stream.print("ReloadListeners: ");
            Iterator it = reloadListeners.iterator();
            while (it.hasNext()) {
                stream.print(Diagnostics.dumpToString(it.next()));
                if (it.hasNext()) {
                    stream.print(", ");
                }
            }

            stream.println();
        }
    }

    /**
     * Runs the optional listener precheck, then the outer-class check, then the time comparison;
     * because previousModified is updated, each distinct time change is reported true once.
     */
    private boolean isModified() {

        // precheck catches and logs every Throwable, so a failing listener never stops the check.
        if (this.reloadCheckListener != null) {
            precheck();
        }

        // With inner-class reload on, the enclosing class is checked through the reloader before
        // this class's own time is compared.
        if (ReloadSupport.isInnerClassReload()) {
            if (!ClassTransformer.isTopLevelName(this.classInfo.descriptor().internalName)) {
                // The outer name is the prefix before the last '$': for a.b.Outer$Inner the index
                // is 9, giving a.b.Outer.
                int i = this.classInfo.descriptor().dottedName.lastIndexOf('$');
                if (i != -1) {
                    this.reloader.checkOuterClass(this.classInfo.descriptor().getName().substring(0, i));
                }
            } else if (this.classInfo.innerDescriptor().outerName != null) {
                // For a top-level-named class, a recorded outer name is converted from slash form
                // to dotted form.
                this.reloader.checkOuterClass(this.classInfo.innerDescriptor().outerName.replace('/', '.'));
            }
        }

        // Holding the monitor makes the read-compare-update of previousModified atomic, so two
        // threads cannot both report the same change.
        synchronized (this) {
            if (this.fileListener != null) {
                // 0 means no file event has arrived yet or the file was removed, and either counts
                // as unmodified.
                if (this.currentModified == 0) {
                    return false;
                }

                if (this.currentModified != this.previousModified) {
                    this.previousModified = this.currentModified;
                    return true;
                }

                return false;
            }

            // Polling path; ProfileTimer.start may return null, which the finally block allows
            // for.
            ProfileTimer timer = ProfileTimer.start("isModified");
            try {
                long memo = this.resource.lastModified();
                // A lastModified of 0 is not treated as a change. Example: previous 1000, current
                // 2000 stores 2000 and returns true, and the next call with 2000 returns false.
                if (memo == 0) {
                    return false;
                }
                if (memo != this.previousModified) {
                    this.previousModified = memo;
                    return true;
                }
            } finally {
                if (timer != null) {
                    timer.stop();
                }
            }
            return false;
        }
    }

    private void precheck() {
        try {
            this.reloadCheckListener.beforeCheck(this.reloader.getClassLoader(), this.publicClassName);
        } catch (Throwable t) {
            LogSettings.echo("Failed to run ReloadCheckListener on '" + this.publicClassName + "'");
            LogSettings.errorEcho(t);
        }
    }

    /**
     * Checks in order: disabled checks give false; an unfinished reload with no redefinition
     * active gives true; otherwise the timestamp is checked at most once per global counter value.
     */
    public boolean checkModified() {
        if (!this.isReloadCheckEnabled) {
            return false;
        }

        // This branch leaves the counter and the timestamps untouched, so it keeps returning true
        // until reloadClass clears partiallyReloaded.
        if (this.partiallyReloaded && (!MonitorLock.isRedefineActive())) {
            return true;
        }

        // Example: local 5 and global 5 return false at once; after the global counter becomes 6,
        // local is set to 6 and isModified runs.
        if (this.counter == ReloadCounter.counter) {
            return false;
        }

        this.counter = ReloadCounter.counter;

        return isModified();
    }

    /**
     * Unlike checkModified, this ignores isReloadCheckEnabled and the counter, so every call
     * consults the timestamp.
     */
    public void checkReload() {
        if (this.partiallyReloaded && (!MonitorLock.isRedefineActive())) {
            reloadClass();
            return;
        }

        // isModified updates previousModified, so a second call without a new change does not
        // reload again.
        if (isModified()) {
            reloadClass();
            return;
        }
    }

    /**
     * Defines the accessor interface in the rebel class loader for this reloader's loader only if
     * no class with that name is already loaded there.
     */
    public void defineAccessorInterfaceClass() {
        String internalAccessorName = VersionedNames.accessorName(this.classInfo.descriptor().getName());
        Class accessor = RebelClassLoaderRegistry.getRebelClassLoader(this.reloader.getClassLoader()).findLoaded(internalAccessorName);
        if (accessor == null) {
            byte[] replacement = AccessorInterfaceBytes.build(this.classInfo);
            RebelClassLoaderRegistry.getRebelClassLoader(this.reloader.getClassLoader()).defineInternalClass(internalAccessorName, replacement, null);
        }
    }

    /**
     * Defines the managed class from the resource bytes through the RedefineChainBuilder visitor
     * chain, optionally runs its static __rebelReload, and returns the class.
     */
    public Class loadManaged() throws ClassNotFoundException {
        ProfileTimer timer = ProfileTimer.start("loadManaged");
        if (LogSettings.isEnabled()) {
            // The stack is per thread and per instance, so more than one entry means this same
            // class is being loaded again from within its own load on this thread; the stored
            // exceptions are logged as the trace of each entry.
            Stack stack = (Stack) this.managedClassCircularity.get();
            stack.push(new Exception());
            if (stack.size() > 1) {
                LogSettings.log("Circularity in loading '" + this.classInfo.getName() + "'");
                Iterator iterator = stack.iterator();
                while (iterator.hasNext()) {
                    LogSettings.error((Exception) iterator.next());
                }
            }
        }
        try {
            // Missing bytes end the load with ClassNotFoundException, and the finally block still
            // pops the stack.
            byte[] original = this.resource.getBytes();
            if (original == null) {
                throw new ClassNotFoundException(this.classInfo.descriptor().getName());
            }

            // The fast-boot warning is only logged and the load carries on.
            if (!this.classInfo.isFastBootable() && ReloadSupport.isStrictFastBoot() && !ol.isClassRedefinitionEnabled()) {
                LogSettings.error(new Exception("Warning: Fast Boot Bypassed!"));
            }

            ClassLoader loader = this.classInfo.getLoader();
            // With lookup enabled, a class already defined under this name is returned without
            // transforming again.
            if (ReloadSupport.isLoadedClassLookupEnabled()) {
                Class existing = ((ReloadingClassLoader) loader).findLoaded(this.classInfo.getName());
                if (existing != null) {
                    return existing;
                }
            }

            // The recorder receives the descriptor that is traced after the load.
            ClassMetadata recorder = new ClassMetadata();
            // Reload events are queued during the transform, and the finally block exits the queue
            // even if the transform throws.
            MonitorLock.enterQueueReloadEvents();
            Class c;
            try {
                c = ClassTransformer.transform(this.reloader.getClassLoader(), loader, this.classInfo.descriptor().getName(),
                    this.classInfo.getName(), original, new RedefineChainBuilder(this, recorder));
            } finally {
                MonitorLock.exitQueueReloadEvents();
            }

            // Run static reinit method

            if (this.classInfo.nestedDescriptor().findMethod("__rebelReload", "()V") != null) {
                // Runs only when the nested descriptor declares a no-argument __rebelReload; the
                // class is loaded by the inner descriptor's name, and a ClassNotFoundException
                // from that load propagates.
                try {
                    Class innerClass = this.reloader.getClassLoader().loadClass(this.classInfo.innerDescriptor().getName());

                    Method m = innerClass.getDeclaredMethod("__rebelReload");
                    // A non-static __rebelReload is skipped, and invocation failures are logged
                    // rather than thrown.
                    if (Modifier.isStatic(m.getModifiers())) {
                        m.setAccessible(true);
                        try {
                            m.invoke(null);
                        } catch (IllegalArgumentException e) {
                            LogSettings.error(e);
                        } catch (IllegalAccessException e) {
                            LogSettings.error(e);
                        } catch (InvocationTargetException e) {
                            LogSettings.error(e);
                        }
                    }
                } catch (NoSuchMethodException e) {
                    LogSettings.error(e);
                }
            }

            if (LogSettings.isEnabled()) {
                LogSettings.log(this.reloader.getLabel() + " loaded class '" + this.classInfo.getName() + "' from '" + this.resource + "'.");
                if (LogSettings.isTraceEnabled()) {
                    LogSettings.trace(recorder.getDescriptor().toString());
                }
            }

            return c;
        } finally {
            if (timer != null) {
                timer.stop();
            }
            if (LogSettings.isEnabled()) {
                ((Stack) this.managedClassCircularity.get()).pop();
            }
        }
    }

    /**
     * Builds the accessor bytes from the class info and defines them as an internal class in the
     * rebel loader; unlike loadManaged there is no circularity tracking.
     */
    public Class loadAccessor() throws ClassNotFoundException {
        ProfileTimer timer = ProfileTimer.start("loadAccessor");
        try {
            if (!this.classInfo.isFastBootable() && ReloadSupport.isStrictFastBoot() && !ol.isClassRedefinitionEnabled()) {
                LogSettings.error(new Exception("Warning: Fast Boot Bypassed!"));
            }

            ClassLoader loader = this.classInfo.getLoader();
            if (ReloadSupport.isLoadedClassLookupEnabled()) {
                Class existing = ((ReloadingClassLoader) loader).findLoaded(this.classInfo.getAccessorName());
                if (existing != null) {
                    return existing;
                }
            }

            String internalAccessorName = this.classInfo.getAccessorName();
            byte[] newBytes = InternalClassBytes.build(this.classInfo.descriptor().dottedName, this.classInfo);
            Class c = RebelClassLoaderRegistry.getRebelClassLoader(loader).defineInternalClass(internalAccessorName, newBytes, null);
            if (LogSettings.isEnabled()) {
                LogSettings.log(this.reloader.getLabel() + " loaded class '" + internalAccessorName + "' from '" + this.resource + "'.");
            }
            return c;
        } finally {
            if (timer != null) {
                timer.stop();
            }
        }
    }

    /**
     * Rereads the resource without defining anything: the bytes pass through the SDK bytecode
     * processors and then through InfoChainBuilder only to collect metadata, which replaces the
     * class info's descriptor; null bytes leave the old info in place.
     */
    private void updateClassInfo() {

        ProfileTimer timer = ProfileTimer.start("updateClassInfo");
        try {
            byte[] original = this.resource.getBytes();
            if (original == null) {
                return;
            }

            byte[] replacement = SDKIntegrationImpl.runBytecodeProcessors(this.reloader.getClassLoader(), this.classInfo.descriptor().dottedName,
                original, false);

            ClassMetadata recorder = new ClassMetadata();
            ClassTransformer.collectMetadata(replacement, new InfoChainBuilder(this, recorder), this.publicClassName, this.reloader.getClassLoader());
            DescriptorMap map = recorder.getDescriptor();

            this.classInfo.updateDescriptor(map);

            if (LogSettings.isEnabled()) {
                LogSettings.log(this.reloader.getLabel() + " update class info '" + this.publicClassName + "' from '" + this.resource + "'.");
                if (LogSettings.isTraceEnabled()) {
                    LogSettings.trace(map.toString());
                }
            }
        } finally {
            if (timer != null) {
                timer.stop();
            }
        }
    }

    /**
     * @param map
     */
    private void reloadInnerClasses(DescriptorMap map) {

        // refMap links each inner class's info to the reloader's lookup key, which is used later
        // to report renames.
        Map refMap = new HashMap();

        Collection mismatches = new LinkedHashSet();

        // Pass one reloads inner classes that changed while keeping the same superclass and
        // interfaces, and collects the rest as mismatches.
        Collection innerClasses = map.innerClassRefs();

        Iterator iterator = innerClasses.iterator();
        while (iterator.hasNext()) {
            InnerClassRef ref = (InnerClassRef) iterator.next();
            String name = ref.name.replace('/', '.');

            ManagedClass mc = this.reloader.getClassManager(name);
            if (mc != null && !ref.skip) {
                RebelClassInfo innerInfo = mc.getClassInfo();

                // skip classes that belong to a different outer class
                if (ClassTransformer.isTopLevelName(innerInfo.descriptor().internalName)
                    && innerInfo.descriptor().outerName != null && !this.classInfo.descriptor().dottedName.equals(innerInfo.descriptor().outerName)) {
                    // A top-level-named class whose recorded outer name is another class is left
                    // alone.
                    continue;
                }

                if (mc.checkModified()) {
                    mc.updateClassInfo();

                    DescriptorMap nestedInner = mc.getClassInfo().innerDescriptor();
                    DescriptorMap nestedReferenced = mc.getClassInfo().nestedDescriptor();

                    // Interfaces are compared as sets, so a different declaration order still
                    // counts as compatible.
                    HashSet mine = new HashSet(Arrays.asList(nestedInner.interfaces));
                    HashSet theirs = new HashSet(Arrays.asList(nestedReferenced.interfaces));

                    // Compatible here means the inner and nested descriptors name the same
                    // superclass and the same interface set.
                    if (nestedInner.superName.equals(nestedReferenced.superName) && mine.equals(theirs)) {
                        mc.reloadClass();
                    } else {
                        if (LogSettings.isEnabled()) {
                            LogSettings.log("Found incompatible inner class '" + nestedInner.getName() + "'.");
                        }
                        // Mismatches is a LinkedHashSet, so later passes keep discovery order and
                        // ignore duplicates.
                        mismatches.add(mc.getClassInfo());
                    }
                }
                if (mc != null) {
                    refMap.put(mc.getClassInfo(), this.reloader.lookupKey(mc.classInfo.innerDescriptor().dottedName));
                }
            }
        }

        // Without any mismatch, renaming is not needed and nothing more is done.
        if (mismatches.isEmpty()) {
            return;
        }

        // absent classes
        Collection absentClasses = new ArrayList();

        // Pass two loads inner classes that have no manager yet; a load failure is logged and the
        // entry simply gets no manager.
        iterator = innerClasses.iterator();
        while (iterator.hasNext()) {
            InnerClassRef ref = (InnerClassRef) iterator.next();
            String name = ref.name.replace('/', '.');

            ManagedClass mc = this.reloader.getClassManager(name);
            if (mc == null) {
                try {
                    this.reloader.getClassLoader().loadClass(name);
                } catch (Throwable t) {
                    LogSettings.error(t);
                }
                mc = this.reloader.getClassManager(name);
                // A newly managed class becomes a candidate only if it is not skipped and not
                // ignored.
                if (mc != null && !ref.skip && !mc.classInfo.isIgnored()) {
                    absentClasses.add(mc.getClassInfo());
                }
            }
            if (mc != null) {
                refMap.put(mc.getClassInfo(), this.reloader.lookupKey(mc.classInfo.innerDescriptor().dottedName));
            }
        }

        // Absent classes join the mismatches so they can receive resources from changed classes.
        mismatches.addAll(absentClasses);

        // try to match names
        Map mapping = new HashMap();

        // A list copy gives a stable order for the nested matching loops.
        List sequence = new ArrayList();
        sequence.addAll(mismatches);

        Iterator mismatchesIterator = sequence.iterator();

        // Pairs classes whose shapes agree: one class's nested descriptor must match another's
        // inner descriptor in superclass and interface set. Example: if Outer$1's nested
        // descriptor shows Object plus Runnable and so does Outer$2's inner descriptor, Outer$2
        // maps to Outer$1.
        while (mismatchesIterator.hasNext()) {
            RebelClassInfo mismatch = (RebelClassInfo) mismatchesIterator.next();

            DescriptorMap nestedReferenced = mismatch.nestedDescriptor();
            HashSet theirs = new HashSet(Arrays.asList(nestedReferenced.interfaces));

            Iterator mismatchesInternalIterator = sequence.iterator();
            while (mismatchesInternalIterator.hasNext()) {
                RebelClassInfo internal = (RebelClassInfo) mismatchesInternalIterator.next();
                // A class already used as a mapping key is not matched twice, and the first match
                // ends the inner search.
                if (mismatch != internal && !mapping.containsKey(internal)) {
                    DescriptorMap nestedInner = internal.innerDescriptor();
                    HashSet mine = new HashSet(Arrays.asList(nestedInner.interfaces));

                    if (nestedReferenced.superName.equals(nestedInner.superName) && theirs.equals(mine)) {
                        if (LogSettings.isEnabled()) {
                            LogSettings.log("Found inner class match '" + mismatch.innerDescriptor().getName() + "' with '"
                                + internal.innerDescriptor().getName() + "'");
                        }
                        mapping.put(internal, mismatch);
                        break;
                    }
                }
            }
        }

        // collect current resources
        Map unmapped = new LinkedHashMap();
        // Both maps hold each mismatch's current resource in insertion order; pairs stays complete
        // while unmapped loses the entries already handed out.
        Map pairs = new LinkedHashMap();
        mismatchesIterator = sequence.iterator();
        while (mismatchesIterator.hasNext()) {
            RebelClassInfo mismatch = (RebelClassInfo) mismatchesIterator.next();
            ManagedClass mc = this.reloader.getClassManager(mismatch.innerDescriptor().getName());
            pairs.put(mismatch, mc.getResource());
            unmapped.put(mismatch, mc.getResource());
        }

        // map resources via matched pairs
        iterator = mapping.keySet().iterator();
        // HashMap iteration gives no defined order for these reattachments.
        while (iterator.hasNext()) {
            RebelClassInfo second = (RebelClassInfo) iterator.next();
            RebelClassInfo first = (RebelClassInfo) mapping.get(second);
            ManagedClass mc = this.reloader.getClassManager(second.innerDescriptor().getName());
            // Each matched class takes the resource of its partner, and the reloader is told the
            // partner's old key now names the matched class.
            Resource resource = (Resource) pairs.get(first);
            mc.setClassResource(resource);
            unmapped.remove(first);
            LogSettings.echoPrefix("Attached class '" + second.innerDescriptor().getName() + "' to '" + resource + "'.");
            this.reloader.renamed((String) refMap.get(first), second.innerDescriptor().dottedName);
        }

        // map remaining elements

        iterator = mismatches.iterator();

        // Unmatched mismatches take the first resource still unused in insertion order; next()
        // needs unmapped to hold an entry at this point.
        while (iterator.hasNext()) {
            RebelClassInfo mismatch = (RebelClassInfo) iterator.next();
            if (!mapping.containsKey(mismatch)) {

                ManagedClass mc = this.reloader.getClassManager(mismatch.innerDescriptor().getName());
                Map.Entry pair = (Map.Entry) unmapped.entrySet().iterator().next();
                RebelClassInfo internal = (RebelClassInfo) pair.getKey();
                Resource resource = (Resource) pair.getValue();
                mc.setClassResource(resource);
                unmapped.remove(internal);
                mismatch.markAttached();
                LogSettings.echoPrefix("Attached class '" + mismatch.getSimpleName() + "' to '" + resource + "'.");

                this.reloader.renamed((String) refMap.get(internal), mismatch.getKey());

                // Reattached classes leave the set, so the final loop reloads only the classes
                // that were mapping keys.
                iterator.remove();
            }
        }

        iterator = mismatches.iterator();

        while (iterator.hasNext()) {
            RebelClassInfo mismatch = (RebelClassInfo) iterator.next();
            ManagedClass mc = this.reloader.getClassManager(mismatch.innerDescriptor().getName());
            mc.reloadClass();
        }
    }

    /**
     * Applies a detected change to the loaded class and fires reload listeners; it may stop after
     * refreshing metadata while a redefinition is active and finish on a later call.
     */
    public void reloadClass() {
        if (this.reloader.isDisabled()) {
            return;
        }
        // Nothing happens when the reloader is disabled or ReloadPolicy rejects this class's
        // platform kind.
        if (!ReloadPolicy.allows(this.classInfo.platformKind(), IntegrationFactory.getInstance().isPartnerPlatform())) {
            return;
        }

        ReloadSupport.flushEvents();

        Class targetClass = this.classInfo.getLoadedClass();

        final ClassLoaderState cls = this.reloader;
        // Reloads are serialized per class loader.
        synchronized (cls.getClassLoader()) {
            // When finishing an unfinished reload, the descriptors were refreshed on the earlier
            // call, so only the remaining steps run.
            if (this.partiallyReloaded && (!MonitorLock.isRedefineActive())) {
                LogSettings.log("Finishing reload '" + this.classInfo.descriptor().getName() + "'.");
            } else {
                // JDK proxies and names containing "$$" are logged only when logging is on; other
                // classes are echoed.
                if (!Proxy.isProxyClass(targetClass)) {
                    if (this.classInfo.descriptor().getName().indexOf("$$") == -1) {
                        LogSettings.echoPrefix("Reloading class '" + this.classInfo.descriptor().getName() + "'.");
                    } else if (LogSettings.isEnabled()) {
                        LogSettings.log("Reloading class '" + this.classInfo.descriptor().getName() + "'.");
                    }
                } else {
                    if (LogSettings.isEnabled()) {
                        LogSettings.log("Reloading JDK proxy '" + this.classInfo.descriptor().getName() + "' " + Arrays.asList(targetClass.getInterfaces()));
                    }
                }

                // Descriptors are reset before updateClassInfo so the new metadata replaces the
                // old, and inner classes are then reconciled against it.
                this.classInfo.resetDescriptors();
                updateClassInfo();
                if (ReloadSupport.isInnerClassReload()) {
                    reloadInnerClasses(this.classInfo.nestedDescriptor());
                }
            }

            // While a redefinition is active, the reload stops here, and checkModified and
            // checkReload then finish it once redefinition ends; this early return also skips the
            // listeners.
            if (MonitorLock.isRedefineActive()) {
                LogSettings.log("Hotswapping class '" + this.classInfo.descriptor().getName() + "'.");
                this.partiallyReloaded = true;
                return;
            }

            // traverse records that this call finishes an earlier partial reload, which skips the
            // proxy redefinition below.
            boolean traverse = this.partiallyReloaded;
            this.partiallyReloaded = false;

            // Interfaces are neither redefined nor have their accessor updated.
            if (!targetClass.isInterface()) {
                MonitorLock.enterQueueReloadEvents();
                try {
                    // Redefinition happens only when ol.isClassRedefinitionEnabled() holds and the
                    // class is not ignored; clearing redefineOnInit stops initClass redefining the
                    // class a second time.
                    if (!traverse && ol.isClassRedefinitionEnabled() && (!this.classInfo.isIgnored())) {
                        redefineProxy(targetClass);
                        this.redefineOnInit = false;
                    }
                    if (this.classInfo.hasAccessor()) {
                        updateAccessor(targetClass);
                    }
                } finally {
                    MonitorLock.exitQueueReloadEvents();
                }
            }
            // Perform any registered reinit methods
            if (this.classInfo.hasAccessor()) {
                // The reinit step runs only for classes with an accessor that need it.
                if (this.classInfo.needsReinit()) {
                    ReloaderFactory.getInstance().reinitClass(targetClass);
                }
            }
        }
        // Listeners run outside the class-loader lock and only after a reload completes.
        SDKReloaderImpl.fireReloadListeners(targetClass);
    }

    /**
     * @param targetClass
     */
    private void updateAccessor(Class targetClass) {
        // The method is found and made accessible under MonitorLock, then invoked with a null
        // receiver outside the lock; any Throwable is logged and rethrown through ClassPathUtil.
        Method invoke;
        MonitorLock.enter();
        try {
            invoke = targetClass.getDeclaredMethod("__jr_update__");
            invoke.setAccessible(true);
        } catch (Throwable ex) {
            throw ClassPathUtil.logAndRethrow(ex);
        } finally {
            MonitorLock.exit();
        }
        try {
            invoke.invoke(null);
        } catch (Throwable ex) {
            throw ClassPathUtil.logAndRethrow(ex);
        }
    }

    /**
     * @param enable Enable.
     */
    public void setReloadChecks(boolean enable) {
        // Nothing happens when the loader is disabled or the flag already has the requested value.
        if (this.reloader.isDisabled()) {
            return;
        }

        if (this.isReloadCheckEnabled == enable) {
            return;
        }

        if (LogSettings.isEnabled()) {
            LogSettings.log((enable ? "Enabling" : "Disabling") + " reload checks for " + this.publicClassName + "@" + this.reloader.getLabel());
        }

        // Interfaces only flip the flag; other classes are redefined with the new reload setting,
        // and redefineProxy sets the flag afterwards.
        if (Modifier.isInterface(this.classInfo.descriptor().accessFlags)) {
            // interfaces are not redefined, only the flag changes
            this.isReloadCheckEnabled = enable;
        } else {
            redefineProxy(this.classInfo.getLoadedClass(), enable);
        }

        // The change spreads to every referrer; each referrer's flag is set before it recurses, so
        // a cycle of references stops at the equality check.
        Collection references = getReferences();
        if (references != null) {
            Iterator iterator = references.iterator();
            while (iterator.hasNext()) {
                ((ManagedClass) iterator.next()).setReloadChecks(enable);
            }
        }
    }

    public void enablePollChanges() {
        this.pollChanges = true;
    }

    /**
     * A class from a JarResource does not poll unless poll-always is on; every other resource
     * polls. Example: a jar class with poll-always off gets false, so its reload checks start
     * disabled.
     */
    public void setDefaultPollChanges() {
        this.pollChanges = ReloadSupport.isPollAlwaysEnabled() || !(this.resource instanceof JarResource);
    }

    /**
     * @param targetClass
     */
    private void redefineProxy(Class targetClass) {
        // Uses the current polling setting as the reload flag.
        redefineProxy(targetClass, this.pollChanges);
    }

    /**
     * @param targetClass
     * @param reloadEnabled
     */
    private void redefineProxy(Class targetClass, boolean reloadEnabled) {
        // isReloadCheckEnabled changes only after ClassRedefiner.redefineClass returns, so a
        // failed redefinition leaves it as it was.
        ProfileTimer timer = ProfileTimer.start("redefineProxy");
        try {
            byte[] newBytes = getRedefinedProxyBytes(reloadEnabled);
            ClassRedefiner.redefineClass(targetClass, newBytes);
            this.isReloadCheckEnabled = reloadEnabled;
        } finally {
            if (timer != null) {
                timer.stop();
            }
        }
    }

    /**
     * Gives redefinition bytes with reloading allowed and turns reload checks on; returns null for
     * a disabled loader, and for an ignored class it returns null but still turns checks on.
     */
    public byte[] getHotSwapBytes() {
        if (this.reloader.isDisabled()) {
            return null;
        }

        byte[] bytes = getRedefinedProxyBytes(true);
        this.isReloadCheckEnabled = true;
        return bytes;
    }

    /**
     * The pipeline is resource bytes, then SDK bytecode processors, then ClassTransformer with the
     * cached constant pool and ProxyChainBuilder; the result is dumped and returned, and an
     * ignored class gives null.
     */
    public byte[] getRedefinedProxyBytes(boolean allowReload) {
        ProfileTimer timer = ProfileTimer.start("getRedefinedProxyBytes");
        try {
            if (this.classInfo.isIgnored()) {
                return null;
            }

            String name = this.classInfo.descriptor().dottedName;
            byte[] original = this.resource.getBytes();
            byte[] replacement = SDKIntegrationImpl.runBytecodeProcessors(this.reloader.getClassLoader(), name, original, false);
            MonitorLock.enterQueueReloadEvents();
            try {
                // The constant pool bytes come from ConstPoolCache under the key given at
                // construction.
                byte[] accessor = ConstPoolCache.get(this.constPoolCacheKey);
                ReloadContext context = new ReloadContext(this, null);
                replacement = ClassTransformer.transform(replacement, accessor, new ProxyChainBuilder(this, context, name, allowReload),
                    this.publicClassName, this.reloader.getClassLoader());
            } catch (Throwable t) {
                LogSettings.echo("Could not redefine class '" + this.publicClassName + "':");
                LogSettings.errorEcho(t);
                // Transform failures are logged and rethrown, and the finally block still exits
                // the event queue.
                ClassPathUtil.rethrow(t);
            } finally {
                MonitorLock.exitQueueReloadEvents();
            }

            if (LogSettings.isEnabled()) {
                LogSettings.log(this.reloader.getLabel() + " redefine class '" + this.publicClassName + "'.");
            }

            LogSettings.dump(this.publicClassName.replace('.', '/'), replacement);

            return replacement;
        } finally {
            if (timer != null) {
                timer.stop();
            }
        }
    }

    /**
     * @return accessor
     * @throws Throwable on error
     */
    public Object newAccessor(boolean useFastBoot) throws Throwable {
        // Returns null only when fast boot is requested while strict fast boot is on; otherwise it
        // instantiates the accessor class reflectively.
        if (useFastBoot) {
            if (ReloadSupport.isStrictFastBoot()) {
                return null;
            }
        }
        return this.classInfo.accessorClass().newInstance();
    }

    /**
     * Applies any pending change, then performs the redefinition on init if it is still flagged,
     * then finishes init and reinitializes when needed.
     */
    public void initClass() {
        if (checkModified()) {
            reloadClass();
        }

        // redefineOnInit is still true here only if reloadClass did not already redefine the
        // proxy.
        if (ol.isClassRedefinitionEnabled()) {
            if (this.redefineOnInit) {
                redefineProxy(this.classInfo.getLoadedClass());
            }
        }

        this.classInfo.finishInit();
        // Perform any registered reinit methods
        if (this.classInfo.needsReinit()) {
            // Reinit needs both needsReinit and needsInitReload.
            if (this.classInfo.needsInitReload()) {
                ReloaderFactory.getInstance().reinitClass(this.classInfo.getLoadedClass());
            }
        }
    }

    public boolean isPartiallyReloaded() {
        return this.partiallyReloaded;
    }
}
