package com.talnolio.javarebel;

import java.util.HashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChangeSet {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Ids come from one counter shared by all change sets, so each id is unique in the process and
     * rises in creation order; the first one is 1.
     */
    private final int id = COUNTER.incrementAndGet();

    private final long createdAt = System.currentTimeMillis();

    ChangeSet() {
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Get id.
     *
     * @return the id of this change set
     */

    public int getId() {
        return id;
    }


    /**
     * Get the slash-separated class name of the class for this change set.
     *
     * @param clazz the class
     * @return the class name with '/' as separator
     */

    public String getClassName(Class<?> clazz) {
        ReloadModuleGroup d = ReloadRegistry.getLoaderModule(clazz.getClassLoader());
        // Without a module group for the loader this is the plain binary name with dots swapped,
        // e.g. "a.b.C$D" becomes "a/b/C$D".
        return d != null
                ? d.getVersionNameFor(clazz, this).replace('.', '/')
                : clazz.getName().replace('.', '/');
    }


    /**
     * Find ChangeSet from specific class.
     *
     * @param clazz the class.
     * @return {@link ChangeSet}
     */

    public ChangeSet findChangeSet(Class<?> clazz) {
        ReloadModuleGroup d = ReloadRegistry.getLoaderModule(clazz.getClassLoader());
        // Null when the class's loader has no registered module group.
        return d != null ? d.findChangeSetAtOrBefore(clazz, this) : null;
    }

    /**
     * The class that stands for clazz (an origin class) in this change set: its version for this
     * set, or clazz itself when its loader has no module group.
     */
    public Class<?> getLoadedClass(Class<?> clazz) {
        ReloadModuleGroup d = ReloadRegistry.getLoaderModule(clazz.getClassLoader());
        return d != null ? d.findClassForChangeSet(clazz, this) : clazz;
    }


    /**
     * Find ChangeSet from specific class.
     *
     * @param clazz the class.
     * @return {@link ChangeSet}
     */

    public static ChangeSet changeSetOf(Class<?> clazz) {
        ReloadModuleGroup d = ReloadRegistry.getLoaderModule(clazz.getClassLoader());
        return d != null ? d.getChangeSetForClass(clazz) : null;
    }

    /**
     * Find ChangeSet from specific identifier.
     *
     * @param name change set identifier.
     * @return {@link ChangeSet}
     */
    public static ChangeSet forName(String name) {
        Module c = ReloadRegistry.findModuleForName(name);
        return c != null ? c.getContainer().getChangeSetForName(name) : null;
    }

    private final Map<ClassLoader, Map<String, String>> innerRenames = CollectionUtil.synchronizedMap(new HashMap<ClassLoader, Map<String, String>>());
    private final Map<ClassLoader, Map<String, String>> innerRenamesReverse = CollectionUtil.synchronizedMap(new HashMap<ClassLoader, Map<String, String>>());

    public void addInnerRename(String renameFrom, String renameTo, ClassLoader classLoader) {
        RebelLogger.getInstance("").info("rename inner class '{}' to '{}'.", renameFrom, renameTo);
        // The forward and reverse maps are each updated under their own lock, so a reader can
        // briefly see the forward entry without the reverse one.
        putRename(innerRenames, classLoader, renameFrom, renameTo);
        putRename(innerRenamesReverse, classLoader, renameTo, renameFrom);
    }

    /**
     * Creates the per-loader map on first use; renaming the same name again replaces the earlier
     * target.
     */
    private synchronized void putRename(Map<ClassLoader, Map<String, String>> renames, ClassLoader classLoader, String renameFrom, String renameTo) {
        Map<String, String> currentRenames = renames.get(classLoader);
        if ( currentRenames == null ) {
            currentRenames = new HashMap<String, String>();
            renames.put(classLoader, currentRenames);
        }
        currentRenames.put(renameFrom, renameTo);
    }

    public String getInnerRename(String name, ClassLoader classLoader) {
        return lookupRename(name, classLoader, innerRenames);
    }

    public String getInnerRenameReverse(String name, ClassLoader classLoader) {
        return lookupRename(name, classLoader, innerRenamesReverse);
    }

    /**
     * The marker is stripped only for the lookup; when no rename exists, the name comes back
     * exactly as passed, marker included.
     */
    private synchronized String lookupRename(String name, ClassLoader classLoader, Map<ClassLoader, Map<String, String>> renames) {
        String strippedName = ReloadRegistry.stripMarker(name);
        Map<String, String> currentRenames = renames.get(classLoader);
        if ( currentRenames != null ) {
            String newName = currentRenames.get(strippedName);
            if ( newName != null ) {
                return newName;
            }
        }
        return name;
    }

    /**
     * Unlike lookupRename, the name is matched as given, without stripping the marker.
     */
    synchronized boolean hasInnerRename(String name, ClassLoader classLoader) {
        Map<String, String> currentRenames = innerRenames.get(classLoader);
        if ( currentRenames != null ) {
            return currentRenames.containsKey(name);
        }
        return false;
    }

    private final Map<Class<?>, Boolean> knownClasses = CollectionUtil.synchronizedMap(new WeakIdentityHashMap2<Class<?>, Boolean>());

    void addKnownClass(Class clazz) {
        knownClasses.put(clazz, Boolean.TRUE);
    }

    /**
     * Adds into the caller's set, so classes known to several change sets appear there once.
     */
    void collectClasses(Set<Class<?>> knownClasses) {
        knownClasses.addAll(this.knownClasses.keySet());
    }

}
