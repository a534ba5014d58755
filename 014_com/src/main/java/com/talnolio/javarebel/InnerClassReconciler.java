/*
 * Reconciles a class's newly seen inner classes with the entries recorded for it earlier, so that
 * numbered inner classes keep consistent names across reloads. matchInnerClasses stores the first
 * non-empty list as the baseline; on later calls renameInnerClasses pairs old and new entries.
 * Pairing first uses unique signature equality (computeRenameOffset, which also estimates the
 * typical index shift) and then a weighted score, taking the highest weights first. Each renamed
 * pair is registered in the ChangeSet and copied into the old entry, while unmatched new classes
 * are numbered after the old ones and added to the dependency list.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

class InnerClassReconciler
{

  public static List<ClassInfo4> matchInnerClasses( List<ClassInfo4> classes, ReloadModuleGroup cc, String standardizedName, String originalName,
                               ChangeSet context )
  {
    // With no new classes there is nothing to reconcile, so a copy of the stored entries is
    // returned.
    if ( classes.isEmpty() ) {
      return new ArrayCollection<ClassInfo4>( cc.getDependencyEntries( standardizedName ) );
    } else if ( !cc.hasDependencyList( standardizedName ) ) {
      // First sighting of this class: the given list becomes the baseline and nothing is renamed.
      cc.setDependencyList( standardizedName, classes );
      return new ArrayCollection<ClassInfo4>( cc.getDependencyEntries( standardizedName ) );
    } else {
      // The change set comes from the argument, then from the set registered under the original
      // name, then from the current reloading set. The current set must be the one
      // ChangeSet.forName maps the name to, otherwise an IllegalStateException is thrown.
      if ( context == null ) {
        context = ReloadRegistry.getChangeSetByName( originalName );
      }
      if ( context == null ) {
        context = ReloadRegistry.getCurrentChangeSet();
        if ( ChangeSet.forName( originalName ) != context ) {
          throw new IllegalStateException( "current reloading change set did not contain versioned class name " + originalName );
        }
      }
      return renameInnerClasses( classes, cc, standardizedName, originalName, context );
    }
  }

  private static List<ClassInfo4> renameInnerClasses( List<ClassInfo4> innerClasses, ReloadModuleGroup cc, String standardizedName,
      String originalName, ChangeSet context )
  {
    CoreLogger log = CoreLogger.getInstance( "AnonClass" );
    boolean traceLogging = log.isTraceEnabled();

    // Both are copies that matching mutates: matched entries are removed, so oldClasses ends up
    // holding the vanished entries and newClasses the unmatched new ones.
    List<ClassInfo4> oldClasses = new ArrayCollection<ClassInfo4>( cc.getDependencyEntries( standardizedName ) );
    List<ClassInfo4> newClasses = new ArrayCollection<ClassInfo4>( innerClasses );
    removeUnrelatedInnerClasses( newClasses, standardizedName );

    // The count is taken before matching shrinks oldClasses, so new classes are numbered after
    // every previously known entry; with 3 old entries, unmatched new classes become $4, $5 and so
    // on.
    int numClasses = oldClasses.size();

    List<ClassRename> renames = new ArrayCollection<ClassRename>();

    // Exact signature matches are taken out first, and the offset they produce then steers the
    // weighted scoring of the remaining entries.
    int offset = computeRenameOffset( oldClasses, newClasses, renames );
    applyWeightMatches( oldClasses, newClasses, renames, offset );
    if ( traceLogging ) {
      for ( ClassInfo4 removed : oldClasses ) {
        log.trace( "inner class removed {}, {}", removed.getClassName(), removed.getOwnerName() );
      }
    }

    for ( ClassInfo4 removed : oldClasses ) {
      // Old entries with no counterpart are marked resolved, so both matching passes skip them in
      // later calls.
      removed.markResolved();
    }

    for ( ClassRename rename : renames ) {
      // A pair that already has the same name needs no rename; otherwise the new name is mapped
      // back to the old one, and the old entry takes over the new entry's data through copyFrom.
      if ( !rename.target.getClassName().equals( rename.source.getClassName() ) ) {
        context.addInnerRename( rename.target.getClassName(), rename.source.getClassName(), cc.getClassLoader() );
        rename.source.copyFrom( rename.target );
        if ( traceLogging ) {
          if (rename instanceof WeightedClassRename) {
            log.trace(
                "rename inner class based on weight from {} to {} with weight {} while scanning {}",
                rename.target.getClassName(),
                rename.source.getClassName(),
                ((WeightedClassRename) rename).weight,
                originalName
            );
          } else {
            log.trace(
                "rename inner class based on perfect match from {} to {} while scanning {}",
                rename.target.getClassName(),
                rename.source.getClassName(),
                originalName
            );
          }
        }
      }
    }

    for ( ClassInfo4 newClass : newClasses ) {
      String oldName = newClass.getClassName();
      // Incremented before renumbering, so the first unmatched class gets the old count plus one.
      numClasses += 1;
      renumberInnerClass( newClass, numClasses );

      context.addInnerRename( oldName, newClass.getClassName(), cc.getClassLoader() );
      cc.addDependencyEntry( standardizedName, newClass );
      if ( traceLogging ) {
        log.trace( "rename new inner class from {} to {} while scanning {}",
                   oldName, newClass.getClassName(), originalName );
      }
    }
    // The returned list holds the old entries that were not matched in this round.
    return oldClasses;
  }

  private static ClassInfo4 renumberInnerClass( ClassInfo4 ic, int nextAnonymousIndex )
  {
    String className = ic.getClassName();
    // Everything after the last '$' is replaced by the index; for example Outer$7 with index 4
    // becomes Outer$4.
    ic.setClassName( StringUtils.substringBeforeLast( className, "$" ) + "$" + nextAnonymousIndex );
    return ic;
  }

  private static int computeRenameOffset( List<ClassInfo4> oldClasses, List<ClassInfo4> newClasses,
                                          List<ClassRename> result )
  {
    // With nothing to compare there is no shift to estimate, so the offset is 0.
    if ( oldClasses.isEmpty() || newClasses.isEmpty() ) {
      return 0;
    }
    DefaultHashMap counts = new DefaultZeroCountMap();

    int negativeCount = 0, positiveCount = 0;
    int bestOffset = 0, bestOffsetCount = 0;
    for ( Iterator<ClassInfo4> it = oldClasses.iterator(); it.hasNext(); ) {
      ClassInfo4 oldClass = it.next();
      if ( oldClass.isResolved() ) {
        continue;
      }

      ClassInfo4 match = findUniqueMatch( oldClass, newClasses );
      if ( match != null ) {
        it.remove();
        result.add( new ClassRename( oldClass, match ) );

        // Owner names are expected to end in "$<number>"; parseInt throws NumberFormatException
        // for any other suffix, and here that exception propagates to the caller.
        int oldClassIndex = Integer.parseInt( StringUtils.substringAfterLast( oldClass.getOwnerName(), "$" ) );
        int newClassIndex = Integer.parseInt( StringUtils.substringAfterLast( match.getOwnerName(), "$" ) );
        // The offset is the old index minus the new index; for example, old Outer$3 matched to new
        // Outer$5 gives -2.
        int offset = oldClassIndex - newClassIndex;

        int count = (Integer) counts.get( offset ) + 1;
        counts.put( offset, count );

        if ( offset < 0 ) negativeCount++;
        else if ( offset > 0 ) positiveCount++;

        // Zero offsets are counted but never chosen, and on a tie the offset that reached the
        // count first is kept.
        if ( offset != 0 && count > bestOffsetCount ) {
          bestOffset = offset;
          bestOffsetCount = count;
        }
      }
    }

    // A nonzero offset is used only if at least two matches agree on it. For example, offsets {-2,
    // -2, 1} return -2, {-2, 3} returns 0, and {-2, -1, 3} returns -1 by sign majority.
    if ( bestOffset != 0 && bestOffsetCount > 1 ) {
      return bestOffset;
    }

    // no good offset observed, so just normalize to +1/-1/0:
    return negativeCount > positiveCount ? -1 : negativeCount == positiveCount ? 0 : 1;
  }

  private static ClassInfo4 findUniqueMatch( ClassInfo4 oldClass, List<ClassInfo4> newClasses )
  {
    // Returns null when no new class, or more than one, has the same signature; only a unique
    // match is removed from newClasses.
    ClassInfo4 match = null;
    for ( ClassInfo4 newClass : newClasses ) {
      if ( oldClass.getSignature().equals( newClass.getSignature() ) ) {
        if ( match != null ) {
          return null;
        }
        match = newClass;
      }
    }
    if ( match != null ) {
      newClasses.remove( match );
    }
    return match;
  }

  private static void applyWeightMatches( List<ClassInfo4> oldClasses, List<ClassInfo4> newClasses,
                                          List<ClassRename> result, int offset )
  {
    if ( oldClasses.isEmpty() || newClasses.isEmpty() ) {
      return;
    }

    // Every pair of an unresolved old class and a new class whose score reaches 1 << 16 becomes a
    // candidate.
    List<WeightedClassRename> renames = new ArrayCollection<WeightedClassRename>( oldClasses.size() * newClasses.size() );
    for ( ClassInfo4 ci1 : oldClasses ) {
      if ( ci1.isResolved() ) {
        continue;
      }

      for ( ClassInfo4 ci2 : newClasses ) {
        WeightedClassRename rename = scoreMatch( ci1, ci2, offset );
        if ( rename != null ) {
          renames.add( rename );
        }
      }
    }

    // compareTo sorts the highest weights first; the greedy loop then accepts a candidate only if
    // neither of its classes has already been used.
    CollectionUtil.sort( renames );

    Set<ClassInfo4> processedClasses = new HashSetBase<ClassInfo4>( oldClasses.size() + newClasses.size() );
    for ( WeightedClassRename rename : renames ) {
      if ( processedClasses.contains( rename.source ) || processedClasses.contains( rename.target ) ) {
        continue;
      }

      result.add( rename );
      processedClasses.add( rename.source );
      processedClasses.add( rename.target );
      oldClasses.remove( rename.source );
      newClasses.remove( rename.target );
    }
  }

  private static WeightedClassRename scoreMatch( ClassInfo4 oldClass, ClassInfo4 newClass, int offset )
  {
    // Each structural agreement has its own bit: super name 2^18, descriptor 2^17, inner-class
    // count 2^16, first annotation 2^15, plus up to 2^14 for index closeness. Annotation plus full
    // closeness gives 32768 + 16384 = 49152, which is below the 65536 threshold. So a candidate
    // needs at least one of super name, descriptor or inner-class count to agree.
    int weight = 0;
    if ( oldClass.getSuperName().equals( newClass.getSuperName() ) )
      weight += 1 << 18;
    if ( oldClass.getDescriptor().equals( newClass.getDescriptor() ) )
      weight += 1 << 17;
    if ( oldClass.getInnerClassNames() != null
         && newClass.getInnerClassNames() != null
         && oldClass.getInnerClassNames().size() == newClass.getInnerClassNames().size() )
      weight += 1 << 16;
    if ( oldClass.getAnnotations() != null
         && newClass.getAnnotations() != null
         && oldClass.getAnnotations().get( 0 ).equals( newClass.getAnnotations().get( 0 ) ) )
      weight += 1 << 15;

    try {
      // The closeness term is 16384 minus |oldIndex - newIndex - offset|. For old $3 and new $5,
      // an offset of -2 gives the full 16384, while an offset of 0 gives 16382. A non-numeric
      // suffix skips the term entirely.
      weight += ( 1 << 14 ) - Math.abs( Integer.parseInt( StringUtils.substringAfterLast( oldClass.getOwnerName(), "$" ) )
                                               - Integer.parseInt( StringUtils.substringAfterLast( newClass.getOwnerName(), "$" ) ) - offset );
    }
    catch ( NumberFormatException e ) {
      // ignore
    }

    if ( weight < 1 << 16 ) {
      return null;
    }

    return new WeightedClassRename( oldClass, newClass, weight );
  }

  private static void removeUnrelatedInnerClasses( List<ClassInfo4> newClasses, String standardizedName )
  {
    // keep only nested classes whose outer class is the given class
    for ( Iterator<ClassInfo4> it = newClasses.iterator(); it.hasNext(); ) {
      ClassInfo4 newClass = it.next();
      // Dropped entries are names without '$' and deeper nesting: for Outer$1$2 the prefix is
      // Outer$1, which does not equal Outer.
      if ( !newClass.getClassName().contains( "$" ) ) {
        it.remove();
      } else if ( !StringUtils.substringBeforeLast( newClass.getClassName().replace( '.', '/' ), "$" ).equals( standardizedName ) ) {
        it.remove();
      }
    }
  }

}
