package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;

/**
 * Matches the inner classes of an old and a new version of a class
 * and maps the new inner class names to the old ones.
 */
public class InnerClassRenamer {

  private static final RebelLogger log = RebelLogger.getInstance("Core");

  /**
   * The lists from getStaticFields hold ClassDependency. Old and new classes that alone share a
   * source file are paired first. The rest are paired by structural score and numbering shift.
   * Each leftover new class gets a fresh numbered name.
   */
  static void renameInnerClasses(
    ClassCatalog page,
    ClassDescriptor3 oldd,
    ClassDescriptor3 newd
  ) {
    PerfTimer t = PerfTimer.createStopWatch("InnerClassesReload");
    try {

      // Copies, since matching removes elements from both lists.
      List original = new ArrayList(oldd.getStaticFields());
      List renamed = new ArrayList(newd.getStaticFields());
      Map mappingToLeaf = new HashMap();

      for (Iterator i = original.iterator(); i.hasNext(); ) {
        ClassDependency icii = (ClassDependency)i.next();
        if (icii.getSourceFile() == null) {
          // no source file, cannot be matched
          i.remove();
          continue;
        }
        // attachClass looks up old names here. Only originals that kept a source file get an
        // entry, and only those can reach mappings.
        mappingToLeaf.put(icii.name, page.map(icii.name));
        log.info("old {}", new Object[]{icii});
      }
      for (Iterator i = renamed.iterator(); i.hasNext(); ) {
        ClassDependency icii = (ClassDependency)i.next();
        if (icii.getSourceFile() == null) {
          // no source file, cannot be matched
          i.remove();
          continue;
        }
        log.info("new {}", new Object[]{icii});
      }

      // nothing to match if either side has no inner classes
      if (renamed.isEmpty() || original.isEmpty()) {
        // Returning here skips the fresh-name step, so leftover new classes keep their names.
        return;
      }

      List mappings = new ArrayList();
      // match by source file and compute the most common numbering offset
      int weight = computeWeight(original, renamed, mappings);

      matchByWeight(original, renamed, mappings, weight);

      // setup all the mapped classes, so we can map
      // the real old name to the jrebel loaded new name,
      // also recheck all the classes and reload.
      Set floatingClasses = new HashSet();
      for (int i = 0; i < mappings.size(); i++) {
        MatchPair p = (MatchPair)mappings.get(i);
        // Identical names need no rename log; attachClass still records the name and checks the superclass.
        if (p.renamed.getName().equals(p.original.getName())) {
          attachClass(page, floatingClasses, mappingToLeaf, p.original, p.renamed);
          continue;
        }
        if (p instanceof PriorityEntry)
          log.info(
            "rename inner class based on weight from {} to {} with weight {}",
            new Object[]{
                p.renamed.getName(),
                p.original.getName(),
                Integer.valueOf(((PriorityEntry)p).rank)
            }
          );
        else
          log.info(
            "rename inner class based on perfect match from {} to {}",
            new Object[]{
                p.renamed.getName(),
                p.original.getName()
            }
          );
        attachClass(page, floatingClasses, mappingToLeaf, p.original, p.renamed);
      }

      // give the remaining unmatched new classes fresh,
      // unused numbered names under their outer class.
      int totalid = 1;
      for (int i = 0; i < renamed.size(); i++) {
        ClassDependency c = (ClassDependency)renamed.get(i);
        String classname = StringUtils.substringBeforeLast(c.getName(), "$") + "$";
        // java style inner numbering
        while (!floatingClasses.add(classname + (++totalid))) {
          // name already taken, try the next number
        }
        log.info("rename new inner class from {} to {}",
          new Object[]{
              c.getName(),
              classname + totalid
          }
        );

        page.recordClassRename(c.getName(), classname + totalid);
      }

    } finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  /**
   * Points the old class manager at the new resource when the names or superclasses differ. On a
   * superclass change it maps to the reload name instead. The target name is always added to
   * floating.
   */
  private static void attachClass(
    ClassCatalog page,
    Set floating, Map classIdentities,
    ClassDependency oldIC,
    ClassDependency newIC
  ) {
    String oldName = oldIC.getName();
    String newName = newIC.getName();

    // Null here would throw below. Mapped originals always have an entry.
    String toName = (String)classIdentities.get(oldName);
    if (!toName.equals(newName) || !toName.equals(oldName) || !oldIC.getSuperName().equals(newIC.getSuperName())) {

      ClassManager cm = page.getClassManager(toName.replace('/', '.'));
      if (cm != null) {
        Resource r = page.getResourceLoader().getClassResource(newName);
        cm.setClassResource(r);

        // if superclassname is not the same,
        // we put the class under reload.
        if (!oldIC.getSuperName().equals(newIC.getSuperName())) {
          ClassFileEntry ci = cm.getClassInfo();
          ci.markReloaded();
          toName = ci.getReloadInternalName();
        }

        log.trace("Attached class '{}' to '{}'.", new Object[]{toName, r});
        page.recordClassRename(newName, toName);
        cm.refreshClassInfo();
        cm.checkModified();
        cm.reloadClass();
      } else {
        log.trace("Attached future class '{}' to '{}'", new Object[]{toName, newName});
        page.recordClassRename(newName, toName);
      }
    }
    floating.add(RebelNames.stripReturnMarker(toName));
  }

  /**
   * Each criterion is a distinct power of two above the numbering score (at most 0x4000). A higher
   * criterion therefore outweighs all lower ones combined: 2^17+2^16+2^15+2^14 < 2^18.
   */
  private static final int matchSuperClass =               0x1 << 18;
  private static final int matchOuterClass =               0x1 << 17;
  private static final int matchInnerClasses =             0x1 << 16;
  private static final int matchImplementedInterfaces =    0x1 << 15;
  private static final int matchOrderInSourceFile =        0x1 << 14;

  /**
   * Pairs classes that alone share a source file and removes them from both lists. Returns the
   * nonzero shift seen most often. For example, old $3,$4 matched to new $2,$3 gives shift 1
   * twice, so the weight is 1.
   */
  private static int computeWeight(
    List original, List renamed,
    List mappings
  ) {
    if (original.isEmpty() || renamed.isEmpty()) {
      return 0;
    }

    Map counts = new CountMap();
    int bigger = 0;
    int smaller = 0;
    int weight = 0;
    int winningCount = 0;

    for (Iterator i = original.iterator(); i.hasNext(); ) {
      ClassDependency o = (ClassDependency)i.next();
      ClassDependency n = findUniqueMatch(o, renamed);
      if (n != null) {
        i.remove();
        mappings.add(new MatchPair(o, n));
        // Named inner classes have no numeric suffix and add no shift.
        int oid;
        int nid;
        try {
          oid = Integer.parseInt(StringUtils.substringAfterLast(o.getName(), "$"));
          nid = Integer.parseInt(StringUtils.substringAfterLast(n.getName(), "$"));
        } catch (NumberFormatException e) {
          continue;
        }
        int offset = oid - nid;
        // CountMap yields 0 for absent keys.
        int count = ((Integer)counts.get(Integer.valueOf(offset))).intValue() + 1;
        counts.put(Integer.valueOf(offset), Integer.valueOf(count));
        if (offset < 0) {
          smaller++;
        } else if (offset > 0) {
          bigger++;
        }

        // Strict > keeps the first shift to reach a count on ties.
        if (offset != 0 && count > winningCount) {
          winningCount = count;
          weight = offset;
        }
      }
    }

    // Falls back to the majority sign. For example, offsets 1, -1 and 2, each seen once, give
    // smaller 1 and bigger 2, so the weight is 1.
    if (weight == 0 || winningCount <= 1) {
      // if just a tie, or only one example lead to
      // offset, use overall offset.
      weight = smaller > bigger ? -1 : smaller == bigger ? 0 : 1;
    }

    return weight;
  }

  /**
   * Returns the only new class with the same source file and removes it from renamed. Returns null
   * with no removal when there are none or several.
   */
  private static ClassDependency findUniqueMatch(
    ClassDependency original,
    List renamed
  ) {
    ClassDependency match = null;
    for (Iterator i = renamed.iterator(); i.hasNext(); ) {
      ClassDependency r = (ClassDependency)i.next();
      if (original.getSourceFile().equals(r.getSourceFile())) {
        if (match != null) {
          // ambiguous, more than one matching the source file, bail out
          return null;
        }
        match = r;
      }
    }
    if (match != null) {
      renamed.remove(match);
    }
    return match;
  }

  /**
   * Greedy. Scores every pair, sorts by PriorityEntry order, then takes each pair whose two
   * classes are both still unused.
   */
  private static void matchByWeight(
    List original, List renamed,
    List mapping, int weight
  ) {
    if (original.isEmpty() || renamed.isEmpty()) {
      return;
    }

    List scoring = new ArrayList(original.size() * renamed.size());
    for (Iterator i = original.iterator(); i.hasNext(); ) {
      ClassDependency left = (ClassDependency)i.next();
      for (Iterator j = renamed.iterator(); j.hasNext(); ) {
        ClassDependency right = (ClassDependency)j.next();
        PriorityEntry pe = scoreMatch(left, right, weight);
        if (pe != null) {
          scoring.add(pe);
        }
      }
    }
    Collections.sort(scoring);

    Set used = new HashSet(original.size() + renamed.size());
    for (Iterator i = scoring.iterator(); i.hasNext(); ) {
      PriorityEntry pe = (PriorityEntry)i.next();
      if (used.contains(pe.original) ||
        used.contains(pe.renamed)) {
        continue;
      }
      mapping.add(pe);
      used.add(pe.original);
      used.add(pe.renamed);
      // Leftovers stay in renamed and later get fresh names.
      original.remove(pe.original);
      renamed.remove(pe.renamed);
    }
  }

  private static PriorityEntry scoreMatch(
    ClassDependency original,
    ClassDependency renamed,
    int weight
  ) {
    int rank = 0;

    if (original.getSuperName().equals(renamed.getSuperName())) {
      rank += matchSuperClass;
    }

    if (
      original.getEnclosingClass() != null &&
        original.getEnclosingClass().equals(renamed.getEnclosingClass())
    ) {
      rank += matchOuterClass;
    }

    if (original.getInnerClasses() != null &&
      renamed.getInnerClasses() != null &&
      original.getInnerClasses().size() == renamed.getInnerClasses().size()) {
      rank += matchInnerClasses;
    }

    if (original.getInterfaces() != null &&
      renamed.getInterfaces() != null &&
      original.getInterfaces().size() > 0 &&
      renamed.getInterfaces().size() > 0) {

      // Only the first interface is compared.
      if (((String)original.getInterfaces().get(0))
        .equals(renamed.getInterfaces().get(0))) {
        rank += matchImplementedInterfaces;
      }
    }

    try {
      int oid = Integer.parseInt(StringUtils.substringAfterLast(original.getName(), "$"));
      int nid = Integer.parseInt(StringUtils.substringAfterLast(renamed.getName(), "$"));
      int offset = oid - nid;
      // by default we use a value between 0-matchOrderInSourceFile to 
      // indicate how close the classes are to each other when using
      // the new offset (weighted).
      rank += 0x4000 - Math.abs(offset - weight);

    } catch (NumberFormatException e) {
      // skip
    }

    // Pairs matching none of superclass, outer class or inner-class count always fall below this
    // and are dropped.
    if (rank < matchInnerClasses) {
      return null;
    }

    return new PriorityEntry(original, renamed, rank);
  }
}
