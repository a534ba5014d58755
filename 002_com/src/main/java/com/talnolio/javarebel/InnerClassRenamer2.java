/*
 * Keeps the numbered names of inner classes stable across reloads by matching newly scanned inner
 * classes against those recorded under the same key. renameInnerClasses stores the first scan as
 * it is. Later scans go through collectRenames on a shared instance: both lists are trimmed to
 * direct inners of their outer class, sorted by name, and paired by matchAndPair through the
 * ClassInfoAdapter view. Paired classes with differing names become ClassVersions renames. New
 * classes left after matching get fresh numbers, and recorded classes left over are marked
 * analyzed and returned as removed.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InnerClassRenamer2 extends ListMatcher<CachedClassInfo> {

  private static final Logger2 LOG = Logger2.getLogger("AnonClass");

  private static final InnerClassRenamer2 INSTANCE = new InnerClassRenamer2();

  @Override
  protected MemberInfo3 describe(CachedClassInfo info) {
    return new ClassInfoAdapter(this, info);
  }

  static RenameResult renameInnerClasses(final List<CachedClassInfo> scanned,
      com.talnolio.reload.ReloadModuleGroup moduleGroup, final String key,
      final String source, final String outer, com.talnolio.reload.ClassVersions versions) {
    // An empty scan keeps nothing and reports every class recorded under key as removed, without
    // marking them analyzed or changing the record.
    if (scanned.isEmpty()) {
      return new RenameResult(Collections.<CachedClassInfo>emptyList(), new ArrayList<CachedClassInfo>(
          moduleGroup.getInnerClasses(key)));
    }
    // On the first scan for key, scanned is handed to setInnerClasses and a copy is returned as
    // kept, with no renames.
    if (!moduleGroup.hasInnerClasses(key)) {
      moduleGroup.setInnerClasses(key, scanned);
      return new RenameResult(new ArrayList<CachedClassInfo>(scanned), Collections.<CachedClassInfo>emptyList());
    }
    return INSTANCE.collectRenames(scanned, moduleGroup, key, source, outer, versions);
  }

  private RenameResult collectRenames(List<CachedClassInfo> scanned,
      com.talnolio.reload.ReloadModuleGroup moduleGroup, String key, String source, String outer, com.talnolio.reload.ClassVersions versions) {
    boolean logEnabled = LOG.isTraceEnabled();
    List<CachedClassInfo> prevClasses = new ArrayList<CachedClassInfo>(moduleGroup.getInnerClasses(key));
    List<CachedClassInfo> currClasses = new ArrayList<CachedClassInfo>(scanned);

    // New classes are filtered by outer and recorded ones by key. Both lists are copies, so these
    // removals leave scanned and the module group's list untouched.
    retainSiblings(currClasses, outer);
    retainSiblings(prevClasses, key);

    // Counts recorded classes per normalized name before matching, so new classes are numbered
    // after all of them, matched or not. Example: two recorded names sharing normalized name X
    // give a count of 2, so the first new X gets number 3 and the next gets 4.
    final HashMap<String, Integer> existingNames = new HashMap<String, Integer>();
    for (CachedClassInfo info : prevClasses) {
      Integer count = existingNames.get(info.getNormalizedName());
      existingNames.put(info.getNormalizedName(), count == null ? 1 : count + 1);
    }

    // Both lists are put in compareNames order before pairing.
    InnerClassNameComparator comp = new InnerClassNameComparator(this);
    Collections.sort(prevClasses, comp);
    Collections.sort(currClasses, comp);

    List<MatchPair2<CachedClassInfo>> matches = new ArrayList<MatchPair2<CachedClassInfo>>();
    matchAndPair(prevClasses, currClasses, matches);
    if (logEnabled) {
      for (CachedClassInfo info : prevClasses) {
        LOG.trace("inner class removed {}, {}, {}", info.getName(), info.getSourceName(), key);
      }
    }
    // Recorded classes left unmatched are marked analyzed, which ClassInfoAdapter reports as
    // isSkipped.
    for (CachedClassInfo info : prevClasses) {
      info.markAnalyzed();
    }
    for (MatchPair2<CachedClassInfo> pair : matches) {
      // Only pairs whose names differ produce renames. Example: first a/Outer$2 and second
      // a/Outer$1 map a/Outer$1 to a/Outer$2, and map a/Outer$1$In to the nested a/Outer$2$In.
      // After that, first copies second's data.
      if (!pair.second.getName().equals(pair.first.getName())) {
        versions.addRename(pair.second.getName(), pair.first.getName(), moduleGroup.getClassLoader());
        for (String inner : pair.first.getInnerClassNames()) {
          versions.addRename(StringUtils.replacePrefix(inner, pair.first.getName(), pair.second.getName()), inner, moduleGroup.getClassLoader());
        }
        pair.first.copyFrom(pair.second);
        if (logEnabled) {
          if (pair instanceof ScoredPair) {
            LOG.trace("rename inner class based on weight from {} to {} with weight {} while scanning {}", pair.second.getName(), pair.first.getName(), ((ScoredPair) pair).score, source);
          } else {
            LOG.trace("rename inner class based on perfect match from {} to {} while scanning {}", pair.second.getName(), pair.first.getName(), source);
          }
        }
      }
    }
    // Each remaining new class takes the next number for its normalized name, and the count is
    // raised so later ones continue from it. Its scanned name is mapped to the new name, and it is
    // recorded under key.
    for (CachedClassInfo info : currClasses) {
      String curName = info.getName();
      Integer number = existingNames.get(info.getNormalizedName());
      if (number == null) {
        number = 0;
      }
      renumber(info, number + 1);
      existingNames.put(info.getNormalizedName(), number + 1);
      versions.addRename(curName, info.getName(), moduleGroup.getClassLoader());
      moduleGroup.addInnerClass(key, info);
      if (logEnabled) {
        LOG.trace("rename new inner class from {} to {} while scanning {}", curName, info.getName(), source);
      }
    }
    return new RenameResult(currClasses, prevClasses);
  }

  private static CachedClassInfo renumber(CachedClassInfo info, int number) {
    // Builds the outer name, a '$', the number, then the normalized name; outer a/Outer, number 3
    // and normalized name Foo give a/Outer$3Foo.
    info.setName(String.format("%s$%d%s", ClassUtil.outerName(info.getName()), number, info.getNormalizedName()));
    return info;
  }

  /**
   * Removes, in place, names without '$' and names whose outer name, with dots turned to slashes,
   * differs from outer.
   */
  private static void retainSiblings(List<CachedClassInfo> classes, String outer) {
    Iterator<CachedClassInfo> iter = classes.iterator();
    while (iter.hasNext()) {
      CachedClassInfo info = iter.next();
      if (!info.getName().contains("$")) {
        iter.remove();
        continue;
      }
      String name = ClassUtil.outerName(info.getName().replace('.', '/'));
      if (!name.equals(outer)) {
        iter.remove();
      }
    }
  }
}
