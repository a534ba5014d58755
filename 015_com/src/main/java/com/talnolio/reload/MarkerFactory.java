/*
 * Builds a changeset's marker for one target class from a marker that belongs to another version.
 * resolveMarker copies markers whose _jr$iLam() is true and otherwise goes through
 * createOrFindMarker, then stores any result in the changeset. A rebuilt marker becomes the
 * current marker of the original's _jr$gOrg() marker, and the marker it displaces is put back into
 * its own changeset's store. Constructor code then runs for superclasses the target gained since
 * the highest version recorded in the shared state.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ConstructorInvoker;
import com.talnolio.jrebelbase.AbstractMarker;
import com.talnolio.jrebelbase.Marker;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.SharedMarkerState;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import com.talnolio.javarebel.IdentityWeakMap;

public class MarkerFactory {
  private final Changeset changeset;
  private final Class<?> targetClass;
  /**
   * Superclass sets per older version number, filled lazily by swapMarkerVersioned.
   */
  private final Map<Integer, Set<Class<?>>> markersByVersion = Collections
      .synchronizedMap(new IdentityWeakMap<Integer, Set<Class<?>>>(1));

  public MarkerFactory(Class<?> targetClass, Changeset changeset) {
    this.targetClass = targetClass;
    this.changeset = changeset;
  }

  private Marker rebuildMarker(Marker original, SharedMarkerState shared) {
    Marker result = MarkerCreator.createNew(original, changeset, targetClass);
    swapMarker(original, result);
    swapMarkerVersioned(original, result, shared);
    return result;
  }

  private static void swapMarker(Marker original, Marker result) {
    if (result != null) {
      Marker oldCur = original._jr$gOrg()._jr$gICu();
      original._jr$gOrg()._jr$sICu(result);
      if (oldCur != null) {
        ClassReloader.getChangeset(oldCur).addMarker(oldCur);
      }
    }
  }

  private void swapMarkerVersioned(Marker original, Marker result, SharedMarkerState shared) {
    if (result != null) {
      Marker oldCur = original._jr$gOrg()._jr$gICu();
      original._jr$gOrg()._jr$sICu(result);
      if (oldCur != null) {
        ClassReloader.getChangeset(oldCur).addMarker(oldCur);
      }
      // Field initialisation runs only when this changeset is newer than the recorded maximum;
      // e.g. with a maximum of 1 and this changeset at 3, superclasses are compared against
      // version 1's class.
      int vn = shared.getMaxModuleVersion();
      if (vn < changeset.getVersionNumber()) {
        Set<Class<?>> superclasses = this.markersByVersion.get(vn);
        if (superclasses == null) {
          Class<?> oldClass = this.changeset.getLoader().getVersionAt(vn).loadClassFor(targetClass);
          superclasses = collectSuperclasses(targetClass, oldClass);
          this.markersByVersion.put(vn, superclasses);
        }
        runFieldInit(result, superclasses);
      }
    }
  }

  private void runFieldInit(Marker result, Set<Class<?>> superclasses) {
    try {
      ConstructorInvoker.invokeConstructor(result, superclasses);
      result._jr$init();
    } catch (Exception e) {
      if (Log.logger.isTraceEnabled()) {
        Log.logger.trace("error when running new field initialization for " + result, e);
      }
    }
  }

  /** Superclasses of the target class that the old class does not have. */
  private static Set<Class<?>> collectSuperclasses(Class<?> targetClass, Class<?> oldClass) {
    Set<Class<?>> superclasses = new LinkedHashSet<Class<?>>();

    Class<?> targetSuper = targetClass.getSuperclass();
    Class<?> oldSuper = oldClass.getSuperclass();
    do {
      superclasses.add(targetSuper);
      targetSuper = targetSuper.getSuperclass();
    } while (targetSuper != null && !isBaseClass(targetSuper));

    do {
      superclasses.remove(oldSuper);
      oldSuper = oldSuper.getSuperclass();
    } while (oldSuper != null && !isBaseClass(oldSuper));

    return superclasses.isEmpty() ? Collections.<Class<?>> emptySet() : superclasses;
  }

  private static boolean isBaseClass(Class<?> superclass) {
    return superclass == Marker.class || superclass == AbstractMarker.class || superclass == Object.class;
  }

  private Marker createMarker(Marker original, SharedMarkerState shared) {
    // Abstract targets get no marker; the null reaches resolveMarker, which then stores nothing.
    if (Modifier.isAbstract(targetClass.getModifiers())) {
      return null;
    }
    return rebuildMarker(original, shared);
  }

  private Marker copyMarker(Marker original, SharedMarkerState shared) {
    Marker result = MarkerCreator.copyNew(original, changeset);
    if (result != null)
      swapMarker(original, result);
    return result;
  }

  private Marker createOrFindMarker(Marker original, SharedMarkerState shared, Changeset origin) {
    if (targetClass == null) {
      Log.logger.warn(
          "target class was null when attempting creation of " + original.getClass().getName(),
          new Exception("target class was null"));
      return null;
    }
    Marker result;
    if (!VmAccess.isReloaded(targetClass)) {
      result = createMarker(original, shared);
      int oldVersion = shared.getMaxModuleVersion();
      // The new maximum is recorded before the walk below, so the nested getMarker calls compare
      // their versions against the raised maximum.
      shared.setMaxModuleVersion(Math.max(oldVersion, changeset.getVersionNumber()));
      // Fills versions that were skipped: with an old maximum of 1 and this changeset at 4, it
      // follows next(), creating and storing markers while the version stays above 1, and stops at
      // origin or null.
      if (oldVersion + 1 < changeset.getVersionNumber()) {
        Changeset next = changeset;
        while ((next = next.next()) != origin) {
          if (next == null || oldVersion >= next.getVersionNumber()) {
            break;
          }
          Marker marker = next.getMarker(original, true);
          if (marker != null) {
            marker._jr$init();
            next.addMarker(marker);
          }
        }
      }
      origin.addMarker(original);
    } else {
      // For reloaded targets, a match for the original's _jr$gCur() marker is looked up here
      // first; only without one is a marker created or copied, from the original when that marker
      // is null.
      Marker orig = original._jr$gCur();
      if ((result = this.changeset.getMarker(orig, false)) == null) {
        result = MarkerCreator.createOrCopy(orig != null ? orig : original, changeset, this.targetClass);
      }
    }
    return result;
  }

  Marker resolveMarker(Marker original, SharedMarkerState shared, Changeset origin) {
    Marker result;
    if (original._jr$iLam()) {
      result = copyMarker(original, shared);
    } else {
      result = createOrFindMarker(original, shared, origin);
    }
    if (result != null)
      changeset.addMarker(result);
    return result;
  }
}
