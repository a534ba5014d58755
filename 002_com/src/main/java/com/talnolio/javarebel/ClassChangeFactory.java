/*
 * Compares the stored class info of a class's previous and current versions and returns the kinds
 * of change found. It resolves both version names, fetches both infos from the class's module
 * group, and compares superclass, interfaces and both member-table lists. It then compares methods
 * grouped by kind, and finally annotations. ONLY_BODY is returned when info is missing or nothing
 * differs, so the result is never empty. The whole run is timed by a stop watch.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.TreeSet;

import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

public class ClassChangeFactory
{
  private static final Logger LOG = LoggerFactory.getLogger("Core");

  public static Collection<ChangeType> computeChangeTypes(ClassVersions oldVersions, Class<?> klass)
  {
    StopWatch ct0 = LOG.createStopWatch("computeChangeTypes");
    try {
      // Both the old and the new info are read from the module group of the current runtime class.
      ReloadModuleGroup cache = ReloadSupport.forClass(klass);

      ClassVersions curVersions = oldVersions.findNext(klass);
      ClassVersions ov = ClassVersions.getPrevious(klass, curVersions);
      String curName = curVersions.resolveName(klass);
      // With no previous version, the class's own name is used as the lookup key for the old info.
      String oldName = ov != null ? ov.resolveName(klass) : klass.getName();

      ClassChange latest = cache.getClassInfo(curName); // Class info of latest
      ClassChange prev = cache.getClassInfo(oldName); // Class info of old version

      // The TreeSet orders the kinds and drops duplicates, so HIERARCHY added by both the
      // superclass and the interface checks appears once.
      Collection changes = new TreeSet();

      // Missing info is reported as a body-only change instead of failing; the warnings log what
      // was found.
      if ((prev == null) || (latest == null) || (prev.getSuperClassName() == null)) {
        LOG.warn("computeChangeTypes detected missing classInfo");
        LOG.warn("prev={}, latest={}", prev, latest);
        if (prev != null) {
          LOG.warn("prev.getSuperClassName={}", prev.getSuperClassName());
          LOG.warn("prev.getImplementedInterfaces={}", prev.getInterfaceNames());
          LOG.warn("prev.getFieldInfo={}", prev.getFields());
        }
        changes.add(ChangeType.ONLY_BODY);
        return changes;
      }

      if (!prev.getSuperClassName().equals(latest.getSuperClassName())) {
        changes.add(ChangeType.HIERARCHY_SUPERCLASS);
        changes.add(ChangeType.HIERARCHY);
      }

      if (!prev.getInterfaceNames().equals(latest.getInterfaceNames())) {
        changes.add(ChangeType.HIERARCHY_INTERFACE);
        changes.add(ChangeType.HIERARCHY);
      }

      // List equality compares element by element with MemberInfo2.equals, which checks kind,
      // access, name and descriptor but not the constant value.
      if (!prev.getFields().getFields().equals(latest.getFields().getFields())) {
        changes.add(ChangeType.FIELD_INSTANCE);
        changes.add(ChangeType.FIELD);
      }

      // Differences in the member table's second list, getMethods, are reported as FIELD_STATIC
      // and FIELD.
      if (!prev.getFields().getMethods().equals(latest.getFields().getMethods())) {
        changes.add(ChangeType.FIELD_STATIC);
        changes.add(ChangeType.FIELD);
      }

      // A cheap full-list comparison runs first; the per-kind grouping only runs when the member
      // lists differ.
      if (!prev.getMethods().getMembers().equals(latest.getMethods().getMembers()))
      {
        // The comparator orders by name, then descriptor. TreeSet equality therefore ignores
        // access flags: a method that changes from public to private with the same name and
        // descriptor is not a change here.
        MethodInfoComparator mc = new MethodInfoComparator();

        TreeSet old_methods_init = new TreeSet(mc);
        TreeSet old_methods_instance = new TreeSet(mc);
        TreeSet old_methods_static = new TreeSet(mc);

        // synthetic accessors and lambda bodies are not counted as method changes
        for (ResolvedMethod mi : prev.getMethods().getMembers()) {
          // Each method lands in at most one bucket: constructors, non-static methods, or static
          // methods other than <clinit>. Because <clinit> goes nowhere, a changed static
          // initialiser alone adds no method change.
          String name = mi.getName();
          if ((mi.isSynthetic()) && (
            (name.startsWith("access$")) || 
            (name.startsWith("lambda$")))) {
          }
          else if ("<init>".equals(name))
            old_methods_init.add(mi);
          else if (!mi.isStatic())
            old_methods_instance.add(mi);
          else if (!"<clinit>".equals(name))
            old_methods_static.add(mi);
        }

        TreeSet new_methods_init = new TreeSet(mc);
        TreeSet new_methods_instance = new TreeSet(mc);
        TreeSet new_methods_static = new TreeSet(mc);

        // Same bucketing as the loop above; the two loops must stay in step or the set comparisons
        // below become meaningless.
        for (ResolvedMethod mi : latest.getMethods().getMembers()) {
          String name = mi.getName();
          if ((mi.isSynthetic()) && (
            (name.startsWith("access$")) || 
            (name.startsWith("lambda$")))) {
          }
          else if ("<init>".equals(name))
            new_methods_init.add(mi);
          else if (!mi.isStatic())
            new_methods_instance.add(mi);
          else if (!"<clinit>".equals(name)) {
            new_methods_static.add(mi);
          }

        }

        // A difference in any bucket adds METHOD plus the specific kind.
        if (!old_methods_init.equals(new_methods_init)) {
          changes.add(ChangeType.METHOD);
          changes.add(ChangeType.METHOD_CONSTRUCTOR);
        }

        if (!old_methods_instance.equals(new_methods_instance)) {
          changes.add(ChangeType.METHOD);
          changes.add(ChangeType.METHOD_INSTANCE);
        }

        if (!old_methods_static.equals(new_methods_static)) {
          changes.add(ChangeType.METHOD);
          changes.add(ChangeType.METHOD_STATIC);
        }

      }

      // Annotations count as changed when the old info is non-null and not equal to the new one
      // (the new one may be null), or when only the new one is non-null. Both null means
      // unchanged.
      if (((prev.getAnnotations() != null) && (!prev.getAnnotations().equals(latest.getAnnotations()))) || ((prev.getAnnotations() == null) && (latest.getAnnotations() != null)))
      {
        changes.add(ChangeType.ANNOTATION);

        // With both present, class, field and method annotations are compared separately.
        if ((prev.getAnnotations() != null) && (latest.getAnnotations() != null)) {
          if (!prev.getAnnotations().getClassAnnotations().equals(latest.getAnnotations().getClassAnnotations())) {
            changes.add(ChangeType.ANNOTATION_CLASS);
          }
          if (!prev.getAnnotations().getFieldAnnotations().equals(latest.getAnnotations().getFieldAnnotations())) {
            changes.add(ChangeType.ANNOTATION_FIELD);
          }
          if (!prev.getAnnotations().getMethodAnnotations().equals(latest.getAnnotations().getMethodAnnotations()))
            changes.add(ChangeType.ANNOTATION_METHOD);
        }
        else if (prev.getAnnotations() != null) {
          // The new version has no annotation info, so each kind the old version had counts as
          // changed. For example, two old class annotations add ANNOTATION_CLASS.
          if (prev.getAnnotations().getClassAnnotations().size() != 0)
            changes.add(ChangeType.ANNOTATION_CLASS);
          if (prev.getAnnotations().getFieldAnnotations().size() != 0)
            changes.add(ChangeType.ANNOTATION_FIELD);
          if (prev.getAnnotations().getMethodAnnotations().size() != 0)
            changes.add(ChangeType.ANNOTATION_METHOD);
        }
        else {
          // The old version had no annotation info, so each kind now present counts as added.
          if (latest.getAnnotations().getClassAnnotations().size() != 0)
            changes.add(ChangeType.ANNOTATION_CLASS);
          if (latest.getAnnotations().getFieldAnnotations().size() != 0)
            changes.add(ChangeType.ANNOTATION_FIELD);
          if (latest.getAnnotations().getMethodAnnotations().size() != 0) {
            changes.add(ChangeType.ANNOTATION_METHOD);
          }
        }
      }

      // Nothing detected means only method bodies changed.
      if (changes.size() == 0) {
        changes.add(ChangeType.ONLY_BODY);
      }

      LOG.info("Changed types {}", changes);

      return changes;
    }
    finally {
      // Runs on every exit, including the early return and any exception.
      ct0.stop();
    }
  }
}
