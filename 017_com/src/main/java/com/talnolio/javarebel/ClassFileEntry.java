/*
 * Tracks one reloadable class: its first and latest ClassDescriptor3, a fixed class-info
 * descriptor used for names and modifiers, and counters from which versioned, runtime and reload
 * class names are built. replaceClass swaps in each new version, records whether static state
 * changed so that <clinit> must rerun, and reports changes that cannot be applied through
 * ReloadLog. markReset bumps the version and drops the cached loader, so loading resumes under new
 * names in a fresh RebelClassLoader2 when isolation is available. Most mutable state is guarded by
 * this object's monitor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public final class ClassFileEntry implements Opcodes {
    private final ClassLoaderProvider classLoaderProvider;

    private final boolean skipReload;

    /**
     * The first version of the class.
     */
    private final ClassDescriptor3 firstClass;

    /**
     * Never replaced after construction; it supplies the class name for all derived names and the
     * modifiers tested by isInterface and by the enum check in staticStateChanged.
     */
    private final ClassDescriptor3 classInfo;

    /**
     * Incremented only by markReset and printed in hexadecimal inside the versioned and runtime
     * names, e.g. 26 becomes "1a".
     */
    private int version = 0;

    private boolean reset;

    private boolean instrumented;

    /**
     * Set by replaceClass when static fields differ or a synthetic $SwitchMap$ field appears, and
     * cleared only through setClinitChanged.
     */
    private boolean clinitChanged;
    /**
     * Sticky: replaceClass only ORs clinitChanged into it, so once it is true it stays true for
     * this entry.
     */
    private boolean clinitRequired;

    /**
     * The latest version of the class. Starts out as the first version.
     */
    private ClassDescriptor3 latestClass;
    /**
     * Created lazily by getClassLoader when isolation is available, and nulled by markReset so
     * that the next version gets a fresh loader.
     */
    private ClassLoader classLoader = null;
    private Marker instance = null;
    private int reloadCount = 0;
    /**
     * Once markReloaded sets this, logIncompatibleChanges returns at once for every later
     * replaceClass.
     */
    private boolean reloaded;
    /**
     * Wrapped with Collections.synchronizedSet, so single operations are synchronized, but
     * iterating over it needs a lock on the set itself.
     */
    private Set instances;

    public ClassFileEntry(ClassLoaderProvider classLoaderProvider, ClassDescriptor3 fileEntry, ClassDescriptor3 classInfo, boolean skipReload) {
        Set weakInsts = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
        this.instances = weakInsts;
        this.classLoaderProvider = classLoaderProvider;
        this.firstClass = fileEntry;
        this.classInfo = classInfo;

        this.latestClass = fileEntry;
        this.skipReload = skipReload;
    }

    public ClassDescriptor3 getFirstClass() {
        return firstClass;
    }

    public ClassDescriptor3 getClassInfo() {
        return classInfo;
    }

    public ClassDescriptor3 getLatestClass() {
        // Runs outside the lock; registerClass calls RebelClassUtil.hasRebelResource for its side
        // effect and ignores the result.
        registerClass();
        synchronized (this) {
            return latestClass;
        }
    }

    public ClassDescriptor3 reloadIfModified(ClassManager classManager) {
        // The modification check and the reload happen outside this object's lock; the value
        // returned is whatever latestClass holds afterwards.
        if (classManager.checkModified()) {
            classManager.reloadClass();
        }
        synchronized (this) {
            return latestClass;
        }
    }

    public Set getInstances() {
        return instances;
    }

    /**
     * Replaces this class entry with a new version.
     * 
     * @return The previous version of the class. 
     */
    public synchronized ClassDescriptor3 replaceClass(ClassDescriptor3 c) {
        // The old version is captured first and kept until after logging, because both the
        // static-field comparison and logIncompatibleChanges compare against it; latestClass is
        // replaced only at the end.
        ClassDescriptor3 oldClass = latestClass;
        clinitChanged |= staticStateChanged(c, oldClass);
        // Updated before the $SwitchMap$ scan below, so that scan can set clinitChanged without
        // setting clinitRequired.
        clinitRequired |= clinitChanged;

        // Scans the new class's fields and stops at the first match; 0x1000 is the JVM
        // ACC_SYNTHETIC access flag.
        for (Iterator it = c.getFields().iterator(); it.hasNext();) {
            FieldDescriptor f = (FieldDescriptor) it.next();
            // synthetic switch-on-enum maps count as a <clinit> change
            if ((f.getAccess() & 0x1000) != 0 && f.getName().startsWith("$SwitchMap$")) {
                clinitChanged = true;
                break;
            }
        }
        logIncompatibleChanges(c, oldClass);
        latestClass = c;
        return oldClass;
    }

    /**
     * Check if any static state that requires <clinit> to be executed has changed between oldClass and newClass
     */
    private boolean staticStateChanged(ClassDescriptor3 newClass, ClassDescriptor3 oldClass) {
        if (!instrumented && !this.isInterface()) {
            // only instrumented classes and interfaces are compared
            return false;
        }

        // enums always require <clinit>
        if ((this.getClassInfo().modifiers & 0x4000) != 0) {
            return true;
        }

        // check for the flag.
        String pattern = FeatureFlags.getAlwaysRerunClinit();
        if (pattern.equalsIgnoreCase("true")) {
            return true;
        }
        try {
            // Strips one leading and one trailing single or double quote, so "x.*" with its quotes
            // becomes x.*; String.matches then requires the pattern to cover the whole class name,
            // not a substring.
            pattern = pattern.replaceAll("^\"|^'|\"$|'$", "");
            if (newClass.className.matches(pattern)) {
                return true;
            }
        } catch (PatternSyntaxException e) {
            // An invalid pattern is only logged, and the method falls through to the static field
            // comparison.
            RebelLogger.getInstance("Core").warn("The supplied regex pattern for {} was invalid '{}'", new Object[] { "rebel.always.rerun.clinit", pattern });
        }

        // Collects the new static fields, skipping synthetic ones named class$..., then removes
        // each qualifying old static field; a failed removal or any leftover field means a change.
        // Fields match on name and descriptor only: old static int A, static String B against new
        // static int A, static long B fails to remove B and returns true, while a modifier change
        // on a field that stays static does not count.
        Set newStatics = new HashSet(newClass.getFields().size());

        for (Iterator it = newClass.getFields().iterator(); it.hasNext();) {
            FieldDescriptor descriptor = (FieldDescriptor) it.next();
            if (Modifier.isStatic(descriptor.getAccess())) {
                if ((descriptor.getAccess() & 0x1000) != 0) {
                    String name = descriptor.getName();
                    if (name.startsWith("class$")) {
                        continue;
                    }
                }
                newStatics.add(descriptor);
            }
        }

        for (Iterator it = oldClass.getFields().iterator(); it.hasNext();) {
            FieldDescriptor f = (FieldDescriptor) it.next();
            if (!Modifier.isStatic(f.getAccess())) {
                continue;
            }
            if ((f.getAccess() & 0x1000) != 0) {
                String name = f.getName();
                if (name.startsWith("class$")) {
                    continue;
                }
            }

            if (!newStatics.remove(f)) {
                // the new class does not have this static field
                return true;
            }
        }
        // if the new class contains some static fields that did not exist in old class
        // and they were not removed by for loop above
        return newStatics.size() > 0;
    }

    /**
     * Kind, superclass and interface changes each end the method with an error, in that order;
     * names containing $$ skip everything after the interface check, and the later checks only
     * warn without stopping each other.
     */
    private void logIncompatibleChanges(ClassDescriptor3 c, ClassDescriptor3 oldClass) {
        if (reloaded) {
            return;
        }
        String classType = describeKind(c);
        String oldClassType = describeKind(oldClass);
        if (!classType.equals(oldClassType)) {
            // type changed
            ReloadLog.error("Class type for '" + c.getClassName() + "' was changed" + " from " + oldClassType + " to " + classType + " and therefore this class cannot be reloaded!");
            return;
        }
        if (!oldClass.getSuperClassName().equals(c.getSuperClassName())) {
            // superclass changed
            ReloadLog.error("The Superclass of '" + c.getClassName() + "' was changed" + " from " + oldClass.getSuperClassName() + " to " + c.getSuperClassName() + " and therefore this class cannot be reloaded!");
            return;
        }

        boolean ifacesChanged = false;
        // Once the counts match, interfaces compare as sets, so reordering [A, B] to [B, A] is not
        // a change, while adding or removing one is.
        if (c.interfaces.length != oldClass.interfaces.length) {
            ifacesChanged = true;
        } else {
            Set newIfaces = new HashSet(Arrays.asList(c.interfaces));
            Set oldIfaces = new HashSet(Arrays.asList(oldClass.interfaces));
            if (!newIfaces.equals(oldIfaces)) {
                ifacesChanged = true;
            }
        }
        if (ifacesChanged) {
            ReloadLog.error("Class '" + c.getClassName() + "' implemented interfaces were changed" + " from " + formatInterfaces(oldClass.interfaces) + " to "
                    + formatInterfaces(c.interfaces) + " and could not be reloaded!");
            return;
        }
        if (c.getClassName().indexOf("$$") != -1) {
            // the remaining checks are skipped for class names containing "$$"
            return;
        }

        Map oldFieldMap = new HashMap();
        for (Iterator i = oldClass.getFields().iterator(); i.hasNext();) {
            FieldDescriptor oldField = (FieldDescriptor) i.next();
            oldFieldMap.put(oldField.getName(), oldField);
        }

        for (Iterator i = c.getFields().iterator(); i.hasNext();) {
            FieldDescriptor newField = (FieldDescriptor) i.next();
            FieldDescriptor oldField = (FieldDescriptor) oldFieldMap.get(newField.getName());
            // True when the name is new, or when the old field of that name was static and has a
            // different descriptor; a non-static old field whose type changed produces no warning.
            if (!newField.equals(oldField) && (oldField == null || Modifier.isStatic(oldField.getAccess()))) {
                if (!Modifier.isStatic(newField.getAccess())) {
                    // new field, all existing instances will have default value for this field
                    ReloadLog.warn("Class '" + c.getClassName() + "' has a new non-static field '" + newField.getName() + "', " + "it will be null on existing instances");
                }
            }
        }

        PerfTimer sw = PerfTimer.createStopWatch("ClassInfo.notifyIncompatibleChanges");
        StackTraceElement[] stack;
        try {
            stack = new Throwable().getStackTrace();
        } finally {
            if (sw != null) {
                sw.stop();
            }
        }
        if (stack.length > 500) {
            ReloadLog.info("Warning! Detected too deep stack" + " at ClassInfo.notifyIncompatibleChanges() [" + stack.length + ']');
        }
        // warn about methods of the reloaded class that are currently on the call stack
        for (int i = 1; i < stack.length; i++) {
            // Frame 0 is this method, so the scan starts at 1 and also reads stack[i - 1], the
            // frame that frame i called; the warning is skipped when that callee is checkReload or
            // has a special name, and it repeats for each matching frame.
            if (stack[i] != null && stack[i].getClassName().equals(c.getClassName()) && !RebelNames.isSpecialName(stack[i].getMethodName())) {
                // caller method that currently is on stack
                if (stack[i - 1] == null || !"checkReload".equals(stack[i - 1].getMethodName()) && !RebelNames.isSpecialName(stack[i - 1].getMethodName())) {
                    ReloadLog.warn("Current running instance of '" + stack[i].getMethodName() + "' in '" + c.getClassName() + "' not updated, " + "you must exit this method for the new version to be active");
                }
            }
        }
        // Runs only when <clinit> will not be rerun, and warns once, at the first <clinit> that is
        // absent from the old version or whose old reload order is set (not -1) and differs.
        if (!getClinitChanged()) {
            for (Iterator it = c.getIndexedMembers().iterator(); it.hasNext();) {
                MethodInfo m = (MethodInfo) it.next();
                // clinit was not re-run on reload, so need to inform the user
                if ("<clinit>".equals(m.getName())) {
                    MethodInfo oldMethod = oldClass.getIndexedMethodByKey(m.getName(), m.getDescriptor());
                    if (oldMethod == null || oldMethod.getReloadOrder() != -1 && oldMethod.getReloadOrder() != m.getReloadOrder()) {
                        ReloadLog.warn("Static initializer changed on '" + c.getClassName() + "' but was not re-run, it will be" + " re-run when you add or remove a static field");
                        break;
                    }
                }
            }
        }

        // Stops at the first method of the new version that has no declared counterpart in the old
        // version, or whose old reload order is set and differs, so this warning appears at most
        // once per replacement.
        for (Iterator i = c.getMethods().iterator(); i.hasNext();) {
            MethodInfo m = (MethodInfo) i.next();
            MethodInfo oldMethod = oldClass.getDeclaredMethod(m.getName(), m.getDescriptor());
            // exclude constructors that did not change order
            if (oldMethod == null || (oldMethod.getReloadOrder() != -1 && oldMethod.getReloadOrder() != m.getReloadOrder())) {
                ReloadLog.warn("A constructor of '" + c.getClassName() + "' changed, those changes are not applied to old instances");
                break;
            }
        }
    }

    /**
     * Annotation is tested before Interface because annotation types also carry the interface flag
     * 0x200; a class with the enum flag whose superclass is not java.lang.Enum is reported as
     * Class.
     */
    private static String describeKind(ClassDescriptor3 c) {
        String classType;
        if ((c.modifiers & 0x2000) != 0) {
            classType = "Annotation";
        } else if ((c.modifiers & 0x200) != 0) {
            classType = "Interface";
        } else if ((c.modifiers & 0x4000) != 0 && "java.lang.Enum".equals(c.getSuperClassName())) {
            classType = "Enum";
        } else {
            classType = "Class";
        }
        return classType;
    }

    /**
     * Converts slashes to dots and joins with ", ", e.g. {"java/io/Serializable", "a/B"} gives
     * "[java.io.Serializable, a.B]", and an empty array gives "[]"; the 16-per-name capacity is
     * only an initial size.
     */
    private static String formatInterfaces(String[] interfaces) {
        int ifaceCount = interfaces.length;
        StringBuffer result = new StringBuffer(2 + (16 * ifaceCount));

        result.append("[");
        for (int i = 0; i < interfaces.length; i++) {
            String iface = interfaces[i];
            if (i != 0) {
                result.append(", ");
            }
            iface = iface.replace('/', '.');
            result.append(iface);
        }
        result.append("]");
        return result.toString();
    }

    public void registerClass() {
        ClassLoader loader0 = classLoaderProvider.getClassLoader();
        String className = getClassInfo().getClassName();
        RebelClassUtil.hasRebelResource(loader0, className);
    }

    /**
     * Both steps belong together: the bumped version changes getVersionedName and getRuntimeName,
     * and clearing the loader makes getClassLoader build a new one to load those names;
     * reloadCount and the reload name are unaffected.
     */
    public synchronized void markReset() {
        reset = true;
        version++;
        classLoader = null;
    }

    public synchronized String versionHex() {
        return Integer.toHexString(version);
    }

    public String getVersionedName() {
        // Converts the internal slash form to dots before RebelNames.markAlias adds the version
        // tag, e.g. "a" for version 10; the internal-name variants below convert the result back
        // to slashes.
        String dottedNameToChange = classInfo.className.replace('/', '.');
        return RebelNames.markAlias(dottedNameToChange, versionHex());
    }

    public String getVersionedInternalName() {
        return getVersionedName().replace('.', '/');
    }

    public String getRuntimeName() {
        String dottedNameToChange = classInfo.className.replace('/', '.');
        return RebelNames.markMethod(dottedNameToChange, versionHex());
    }

    public String getRuntimeInternalName() {
        return getRuntimeName().replace('.', '/');
    }

    public String getReloadName() {
        String dottedNameToChange = classInfo.className.replace('/', '.');
        return RebelNames.markReturn(dottedNameToChange, reloadCountHex());
    }

    public String getReloadInternalName() {
        return getReloadName().replace('.', '/');
    }

    public synchronized String reloadCountHex() {
        return Integer.toHexString(reloadCount);
    }

    public synchronized void markReloaded() {
        reloaded = true;
        reloadCount += 1;
    }

    public synchronized boolean isReloaded() {
        return reloaded;
    }

    public Marker getInstance() {
        return instance;
    }

    /**
     * Instantiates the versioned class through its no-argument constructor; a class that does not
     * implement Marker fails the cast, and the field is written without the lock.
     */
    public void createInstance() throws Throwable {
        instance = (Marker) loadVersionedClass().newInstance();
    }

    /**
     * Registers first, then loads the runtime name through getClassLoader; a
     * ClassNotFoundException is rethrown unchecked as RebelClassNotFoundException, as in the two
     * loaders below.
     */
    public Class loadRuntimeClass() {
        registerClass();
        try {
            return getClassLoader().loadClass(getRuntimeName());
        } catch (ClassNotFoundException e) {
            throw new RebelClassNotFoundException(e);
        }
    }

    public Class loadVersionedClass() {
        registerClass();
        try {
            return getClassLoader().loadClass(getVersionedName());
        } catch (ClassNotFoundException e) {
            throw new RebelClassNotFoundException(e);
        }
    }

    /**
     * Skips registerClass and the isolated loader, and loads the unversioned class-info name
     * straight from the provider's loader.
     */
    public Class loadOriginalClass() {
        try {
            return (classLoaderProvider.getClassLoader()).loadClass(getClassInfo().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RebelClassNotFoundException(e);
        }
    }

    public boolean getSkipReload() {
        return skipReload;
    }

    public synchronized boolean getReset() {
        return reset;
    }

    public synchronized boolean getClinitChanged() {
        return clinitChanged;
    }

    public synchronized void setClinitChanged(boolean clinitChanged) {
        this.clinitChanged = clinitChanged;
    }

    public boolean getInstrumented() {
        return this.instrumented;
    }

    public void markInstrumented() {
        instrumented = true;
    }

    private synchronized boolean getClinitRequired() {
        return clinitRequired;
    }

    /**
     * ClinitRequired is only computed for interfaces.
     * 
     * This may load the latest class, so it is not a plain accessor.
     */
    public boolean computeClinitRequired() {
        // Non-interfaces always report false. A true flag returns at once; otherwise
        // getLatestClass runs first and the flag is read a second time, so an update made during
        // that call is seen.
        if (!isInterface()) {
            return false;
        }
        if (getClinitRequired()) {
            return true;
        }
        // force lazy loading latest class.
        getLatestClass();
        return getClinitRequired();
    }

    public boolean isInterface() {
        return (this.getClassInfo().modifiers & 0x200) != 0;
    }

    /**
     * Without isolation the provider's loader is returned each time and markReset has no effect on
     * loading; with isolation one RebelClassLoader2 is created per reset, under the lock, so
     * concurrent callers share it.
     */
    public ClassLoader getClassLoader() {
        if (!JvmCapabilities.isIsolationAvailable()) {
            return classLoaderProvider.getClassLoader();
        }
        synchronized (this) {
            if (classLoader == null) {
                classLoader = new RebelClassLoader2(classLoaderProvider.getClassLoader());
            }
            return classLoader;
        }
    }

}
