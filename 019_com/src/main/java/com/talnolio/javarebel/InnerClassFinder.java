/*
 * Pairs anonymous inner classes of an outer class with previously recorded ones by their content
 * signatures. scanInnerClass reads each inner class's bytes through the module group's loader,
 * turns them into a MemberRef via InnerClassParser and keeps them, and collectInnerClasses drives
 * the same scan through an InnerClassCollector. reconcileInnerClasses then matches the new
 * references against the rename set stored for the outer class and calls renameClass for each
 * pair. The name helpers work on slash-separated internal names.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class InnerClassFinder {

  private final byte[] classBytes;
  private final String className;

  /**
   * Set by ensureScanned so the outer class is parsed at most once per finder; the parse result
   * itself is not kept.
   */
  private boolean scanned = false;

  private final Set<MemberRef> innerClasses = new HashSetBase();

  public InnerClassFinder(String className, byte[] bytes) {
    this.className = className;
    this.classBytes = bytes;
  }

  public static MemberRef findInnerClassInfo(String name, ReloadModule sourceModule) {
    byte[] bytes = readClassBytes(sourceModule.getGroup(), name);
    return bytes != null ? InnerClassParser.parse(bytes, sourceModule) : null;
  }

  public static byte[] readClassBytes(ReloadModuleGroup changeSet, String icName) {
    // The resource path is icName plus .class, so icName must use slashes. A missing resource
    // yields null, and an IOException while reading is rethrown unchecked; the stream is closed
    // either way.
    InputStream in = changeSet.getClassLoader2().getResourceAsStream(icName + ".class"); 
    if(in == null) return null;
    try {
      return StreamUtil.readFully(in);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      StreamUtil.closeQuietly(in);
    }
  }


  public void scanInnerClass(String icName, String outerClass, ReloadModuleGroup sourceModuleGroup) {
    ensureScanned(sourceModuleGroup);
        
    MemberRef refInfo = findInnerClassInfo(icName.replace('.', '/'), sourceModuleGroup.findModule(outerClass));
    // A null name is kept; only references whose name starts with scala/runtime/ are dropped.
    if(refInfo != null 
       // skip scala runtime classes
       && (refInfo.getName()==null || !refInfo.getName().startsWith("scala/runtime/"))
       ) {
      innerClasses.add(refInfo);
    }
  }

  private void ensureScanned(ReloadModuleGroup moduleGroup) {
    if(!scanned) {
      InnerClassParser.parse(classBytes, moduleGroup.findModule(className));
      scanned = true;
    }
  }

  /**
   * The whole name must end in $ followed by digits, with a non-$ character before that $. So
   * a/Outer$1 and a/Outer$1$2 match, while a/Outer$Inner and a/Outer$$1 do not.
   */
  private final static Pattern anonymousClassPattern = Pattern.compile(".*[^$]\\$(\\d+)");

  public static boolean isAnonymousClassName(String name) {
    if(name.indexOf('$') == -1) return false;
    return anonymousClassPattern.matcher(name).matches();
  }

  public static boolean isNestedIn(String outerName, String innerName) {
    int i = innerName.lastIndexOf('$');
    if(i != -1) {
      // Compares only the prefix before the last $: a/Outer$A$B is nested in a/Outer$A but not in
      // a/Outer.
      return innerName.substring(0, i).equals(outerName);
    }
    else  {
      return false;
    }
  }  

  
  public Set<MemberRef> getInnerClasses() {
    return innerClasses;
  }
  
  public static Set<MemberRef> collectInnerClasses(byte[] b,
          String className, ClassLoader loader, boolean deferred) {
    ClassFileReader reader = new ClassFileReader(b);
    Set<MemberRef> classes = new HashSetBase<MemberRef>();
    InnerClassCollector v = new InnerClassCollector(null, className, b, loader, deferred, classes);
    try {
        // Any exception from the reader is ignored, and whatever the collector had added by then
        // is returned. In non-deferred mode the result stays empty because visitEnd writes to the
        // group instead.
        reader.accept(v, 7);
    } catch (Exception e) {
    }
    return classes;
  }

  public static void collectInnerClassesDefault(byte[] b,
          String className, ClassLoader loader) {
      collectInnerClasses(b, className, loader, false);
  }

  public static void reconcileInnerClasses(Set<MemberRef> innerClasses, ReloadModuleGroup sourceModuleGroup, String outerClassFilteredName, String className) {
    // An empty set does nothing. When the group has no rename set yet, the new references simply
    // become it. When the outer class name equals className, nothing is renamed.
    if(innerClasses.isEmpty()) return;

    if(!sourceModuleGroup.hasRenameSet(outerClassFilteredName)) {
      sourceModuleGroup.putRenameSet(outerClassFilteredName, innerClasses);
    }
    else if(!outerClassFilteredName.equals(className)) {
      Set<MemberRef> renames = new HashSetBase<MemberRef>();
      renames.addAll(sourceModuleGroup.getRenameSet(outerClassFilteredName));

      Set<MemberRef> assignedRenames = new HashSetBase<MemberRef>();

      Iterator<MemberRef> refIt = innerClasses.iterator();
      // First pass, over a copy of the stored rename set: each new reference takes an unassigned
      // old entry with the same owner, is removed from innerClasses and is renamed at once. Each
      // old entry is used at most once.
      outer: while (refIt.hasNext()) {
        MemberRef ref = refIt.next();
        String owner = ref.getOwner();
        for (MemberRef rename : renames) {
          if (assignedRenames.contains(rename)) continue;

          // Find one with same owner
          if (rename.getOwner().equals(owner)) {
            assignedRenames.add(rename);
            refIt.remove();
            sourceModuleGroup.renameClass(className, rename, ref, sourceModuleGroup.getClassLoader2());
            continue outer;
          }
        }
      }

      // drop renames already assigned
      renames.removeAll(assignedRenames);

      // Second pass over the references still unmatched, using old entries with the same name as
      // candidates. With exactly one candidate it is used; with none, renameTo stays null and is
      // passed on as null.
      for (MemberRef ref : innerClasses) {
        String oldDesc = ref.getDescriptor();
        String owner = ref.getOwner();
        String name = ref.getName();
        Set<MemberRef> matchedByName = new HashSetBase();
        for (MemberRef rename : renames) {
          if(assignedRenames.contains(rename)) continue;

          // collect candidates with the same name
          if (rename.getName() != null && rename.getName().equals(name)) {
            matchedByName.add(rename);
          }
        }

        MemberRef renameTo = null;

        if (matchedByName.size() == 1) {
          renameTo = matchedByName.iterator().next();
        } else if (matchedByName.size() > 1) {
          // Several candidates: prefer the one with the same owner,
          // otherwise consult the rename map of the class.

          for (MemberRef match : matchedByName) {
            // Among several candidates, one with the same owner wins and ends the loop. Otherwise
            // the first candidate seen becomes renameTo, and later ones replace it only when the
            // class's resolved RenameMap maps oldDesc to their descriptor.
            if (match.getOwner().equals(owner)) {
              renameTo = match;
              assignedRenames.add(ref);
              break;
            } else if(renameTo != null) {
              RenameMap renameMap = ReloadRegistry.getRenameMap(className);
              ReloadModule module = ReloadRegistry.findModuleForClass(className);
              String binaryName = ReloadRegistry.stripMarker(className).replace('/', '.');
              // Loads the outer class by its dotted binary name from the group's loader so its
              // RenameMap can be resolved; this repeats for every candidate checked this way.
              Class clazz = ClassUtil.loadClass(module.getGroup().getClassLoader2(), binaryName);
              RenameMap classRenames = module.getGroup().resolveRenameMap(clazz, renameMap);
              if (classRenames != null) {
                String renamed = classRenames.getRenamed(oldDesc, sourceModuleGroup.getClassLoader2());
                if (renamed != null && renamed.equals(match.getDescriptor())) {
                  renameTo = match;
                }
              }
            } else {
              renameTo = match;
              assignedRenames.add(ref);
            }
          }

          // None of candidates from current run matched
          if(!assignedRenames.contains(ref)) {
            renameTo = matchedByName.iterator().next();
          }
        }

        sourceModuleGroup.renameClass(className, renameTo, ref, sourceModuleGroup.getClassLoader2());
        // Marking the chosen entry keeps it out of the candidates for the remaining references.
        assignedRenames.add(renameTo);
      }
    }
  }

  public static Class<?> loadInnerClass(String icClassName, ClassLoader parent) {
    // Names that are not anonymous are logged as errors and refused with null.
    if(!isAnonymousClassName(icClassName)) {
      RebelLogger.getInstance("InnerClass").error("trying to load something that is not an inner class: " + icClassName+" with "+parent);
      return null;
    }

    try {
      // load without initializing the class
      return Class.forName(icClassName.replace('/', '.'), false, parent);
    } catch (ClassNotFoundException e) {
      // A class that cannot be found, or fails verification, gives null instead of an exception;
      // only the verification failure is logged.
      return null;
    } catch (VerifyError e) {
      RebelLogger.getInstance("InnerClass").error("could not forName class "+icClassName+" with "+parent);
      return null;
    }
  }

}
