/*
 * Keeps the inner classes recorded for an outer class in the reload group in step with those found
 * in a new version of that outer class. reconcile handles the cases where nothing is new or
 * nothing is stored; otherwise it finds the reload tracker and runs reconcileInner on the shared
 * INSTANCE. reconcileInner pairs old and new inner classes by name and maps renamed pairs back to
 * the old names in the tracker. It gives unpaired new classes fresh numbered names, adds them as
 * dependencies, and marks unpaired old classes changed. The result lists the unpaired new
 * descriptors as added and the unpaired old ones as removed.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadTracker;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class InnerClassReconciler extends AbstractReconciler<ClassDescriptor2> {

  private static final RebelLogger LOG = RebelLogger.getInstance("AnonClass");
  private static final InnerClassReconciler INSTANCE = new InnerClassReconciler();

  /**
   * With no new descriptors, every stored dependency is reported as removed and nothing as added;
   * the stored dependencies are left as they are.
   */
  public static ChangeSet reconcile(List<ClassDescriptor2> newDescriptors, ReloadModuleGroup changeSet, String name, String versionedName, ReloadTracker cs) {
    if (newDescriptors.isEmpty()) {
      // no inner classes
      return new ChangeSet(java.util.Collections.<ClassDescriptor2>emptyList(), new CopiedList<ClassDescriptor2>(changeSet.getDependencies(name)));
    }
    if (!changeSet.hasDependencies(name)) {
      // nothing there, simply store
      changeSet.setDependencies(name, newDescriptors);
      // All new descriptors are reported as added under their own names, with no renaming and no
      // tracker mappings.
      return new ChangeSet(new CopiedList<ClassDescriptor2>(newDescriptors), java.util.Collections.<ClassDescriptor2>emptyList());
    } else {
      // Tracker lookup order: the one passed in, then the one registered for the versioned name,
      // then the current one. The current one must equal the tracker found for that name, or an
      // IllegalStateException is thrown.
      if (cs == null) {
        cs = ModuleRegistry.findChangesetByName(versionedName);
      }
      if (cs == null) {
        cs = ModuleRegistry.getCurrentChangeset();
        if (ReloadTracker.findByName(versionedName) != cs) {
          throw new IllegalStateException("current reloading change set did not contain versioned class name " + versionedName);
        }
      }
      return INSTANCE.reconcileInner(newDescriptors, changeSet, name, versionedName, cs);
    }
  }

  private ChangeSet reconcileInner(List<ClassDescriptor2> newDescriptors, ReloadModuleGroup changeSet, String outerName, String versionedName, ReloadTracker cs) {
    boolean trace = LOG.isTraceEnabled();

    // compare old and new descriptors
    List<ClassDescriptor2> oldInners = new CopiedList<ClassDescriptor2>(changeSet.getDependencies(outerName));
    List<ClassDescriptor2> newInners = new CopiedList<ClassDescriptor2>(newDescriptors);

    // Only descriptors whose name contains $ and whose outer class is outerName are reconciled.
    // Others are dropped from both working copies but stay in the group.
    keepInnerOf(newInners, outerName);
    keepInnerOf(oldInners, outerName);

    // count the existing inner classes per key
    IdentityWeakMap<String, Integer> maxIndices = new IdentityWeakMap<String, Integer>();
    // Counts old inner classes per getPackageName key, and the counts become the starting indices
    // for new names; e.g. two old entries with the same key make the next new one index 3.
    for (ClassDescriptor2 e : oldInners) {
      Integer val = maxIndices.get(e.getPackageName());
      maxIndices.put(e.getPackageName(), (val == null) ? 1 : val + 1);
    }

    // sort by name
    Comparator<ClassDescriptor2> cmp = new NameComparator(this);
    java.util.Collections.sort(oldInners, cmp);
    java.util.Collections.sort(newInners, cmp);

    List<NamePair> mapping = new CopiedList<NamePair>();

    // search for changes in descriptor lists
    pairInners(oldInners, newInners, mapping);

    if (trace) {
      for (ClassDescriptor2 e : oldInners) {
        LOG.trace("inner class removed {}, {}, {}", e.getOriginalName(), e.getSignature(), outerName);
      }
    }
    // Old descriptors still unpaired after pairInners are treated as removed and marked changed.
    for (ClassDescriptor2 e : oldInners) {
      e.markChanged();
    }

    // rename
    for (NamePair e : mapping) {
      // A pair whose names already match needs no mapping. Otherwise the tracker maps the new name
      // to the old one, and maps each inner name recorded on the old descriptor from its form
      // under the new name back to itself. The old descriptor then copies from the new one.
      if (!e.newDesc.getOriginalName().equals(e.oldDesc.getOriginalName())) {
        cs.addMapping(e.newDesc.getOriginalName(), e.oldDesc.getOriginalName(), changeSet.getClassLoader());
        for (String prevName : e.oldDesc.getInnerClassNames()) {
          cs.addMapping(ClassNameUtil.replaceClassName(prevName, e.oldDesc.getOriginalName(), e.newDesc.getOriginalName()), prevName, changeSet.getClassLoader());
        }
        e.oldDesc.copyFrom(e.newDesc);
        if (trace) {
          if (e instanceof WeightedNamePair) {
            LOG.trace("rename inner class based on weight from {} to {} with weight {} while scanning {}",
                e.newDesc.getOriginalName(), e.oldDesc.getOriginalName(), ((WeightedNamePair)e).weight, versionedName);
          } else {
            LOG.trace("rename inner class based on perfect match from {} to {} while scanning {}",
                e.newDesc.getOriginalName(), e.oldDesc.getOriginalName(), versionedName);
          }
        }
      }
    }

    // Each unpaired new descriptor takes the next index for its key, is renamed in place, is
    // mapped from its original name to the new one, and is stored as a dependency of the outer
    // class. The returned added list therefore carries the new names.
    for (ClassDescriptor2 desc : newInners) {
      String orig = desc.getOriginalName();
      Integer index = maxIndices.get(desc.getPackageName());
      if (index == null) {
        index = 0;
      }
      renameWithIndex(desc, ++index);
      maxIndices.put(desc.getPackageName(), index);
      cs.addMapping(orig, desc.getOriginalName(), changeSet.getClassLoader());

      changeSet.addDependency(outerName, desc);

      if (trace) {
        LOG.trace("rename new inner class from {} to {} while scanning {}", orig, desc.getOriginalName(), versionedName);
      }
    }

    return new ChangeSet(newInners, oldInners);
  }


  /**
   * Builds the descriptor's outer class name, then $, the index and the getPackageName value; e.g.
   * index 3 with an empty value gives the outer name followed by $3.
   */
  private static ClassDescriptor2 renameWithIndex(ClassDescriptor2 desc, int index) {
    desc.setOriginalName(String.format("%s$%d%s", ClassNames.outerClassName(desc.getOriginalName()), index,  desc.getPackageName()));
    return desc;
  }

  /**
   * Removes entries in place through the iterator. Dots are converted to slashes before the outer
   * class is taken, so dotted names still compare with the internal-form outer name.
   */
  private static void keepInnerOf(List<ClassDescriptor2> n, String outer) {
    for (Iterator<ClassDescriptor2> it = n.iterator(); it.hasNext();) {
      ClassDescriptor2 e = it.next();
      if (!e.getOriginalName().contains("$")) {
        it.remove();
        continue;
      }
      if (!ClassNames.outerClassName(e.getOriginalName().replace('.', '/')).equals(outer)) {
        it.remove();
      }
    }
  }

  @Override
  protected ReconcileAdapter createAdapter(ClassDescriptor2 cd) {
    return new ClassNodeAdapter(this, cd);
  }

}
