/*
 * Reads a class's bytes into a ClassInfoBuilder and stores the compiled result with the
 * ResourceFinder. readClassInfo drives a ClassReader through a ClassInfoCollector and a
 * ClassInfoVisitor that fill the builder, optionally behind name remapping and SafeGuardVisitor.
 * storeClassInfo then builds CompiledClassInfo, registers it with the finder and records which JVM
 * language was seen. A failed read marks the loader invalid, and from then on loadIfNeeded does
 * nothing.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ClassSource;
import com.talnolio.reload.ReloadInfo;
import com.talnolio.reload.ReloadLog;
import com.talnolio.reload.ReloadSupport;
import com.talnolio.reload.ResourceFinder;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class ClassInfoLoader {

  /**
   * The set is static and synchronized, so each language is reported once however many loaders or
   * threads record it.
   */
  private static final Set<JvmLanguage> loadedLanguages = Collections.synchronizedSet(new HashSet<JvmLanguage>());

  private final String className;
  private final ClassInfoBuilder classInfo;
  private final ResourceFinder resourceFinder;
  final ReloadInfo reloadInfo;
  private boolean valid = true;

  public ClassInfoLoader(String className, ResourceFinder resourceFinder, ClassSource cp, ReloadInfo reloadInfo) {
    this.className = className;
    this.resourceFinder = resourceFinder;
    this.reloadInfo = reloadInfo;
    this.classInfo = new ClassInfoBuilder(className, cp);
  }

  public ClassInfoLoader(String className, ResourceFinder resourceFinder) {
    this.className = className;
    this.resourceFinder = resourceFinder;
    // Without explicit arguments, the reload info and class source are looked up from the finder;
    // findSource gets the name with slashes turned into dots.
    reloadInfo = ReloadInfo.forClass(resourceFinder, className);

    ClassSource cp = resourceFinder.findSource(className.replace('/', '.'));
    this.classInfo = new ClassInfoBuilder(className, cp);
  }

  public ClassInfoBuilder getClassInfo() {
    return classInfo;
  }

  private ClassInfoBuilder readClassInfo(ClassReader cr) {
    try {
      String name = cr.getClassName();

      ClassInfoVisitor writer = new ClassInfoVisitor(null, classInfo);

      ClassInfoCollector cw = new ClassInfoCollector(writer, name, classInfo);

      // Offset 6 of a class file holds its major version. Classes below 52 (before Java 8) are
      // read with flags 5 unless code scanning is enabled; all others are read with 4.
      int flags = cr.readUnsignedShort(6) < 52 && !TransformSettings.isCodeScanEnabled() ? 5 : 4;
      cr.accept(wrapWithNameRemapper(cw, className, resourceFinder.getClassLoader()), flags
      );
      return getClassInfo();

    } catch (Exception e) {
      valid = false;
      Logger2.getLogger("ClassInfoBuilder").error("Error while generating class info for '{}'.", className, e);
      return null;
    }
  }

  public ClassInfoBuilder buildClassInfo(byte[] basecls) {
    return readClassInfo(new ClassReader(basecls));
  }

  public void loadIfNeeded() {
    // Nothing is read here. The method stores whatever the builder already holds, and only while a
    // finder exists and no earlier read has failed.
    if (resourceFinder == null || !valid) {
      return;
    }

    storeClassInfo();
  }

  public static ClassInfo loadClassInfo(String className, ClassReader cr, ResourceFinder resourceFinder) {
    if (resourceFinder == null) {
      return null;
    }

    ClassInfo cd = loadClassInfoFrom(className, resourceFinder, cr);

    return cd;
  }

  public static ClassInfo loadClassInfoFromBytes(String className, byte[] cls, ResourceFinder resourceFinder) {
    if (resourceFinder == null) {
      return null;
    } else {
      return loadClassInfoFrom(className, resourceFinder, new ClassReader(cls));
    }
  }

  private static ClassInfo loadClassInfoFrom(String className, ResourceFinder resourceFinder, ClassReader cr) {
    ClassInfoLoader cb = new ClassInfoLoader(className, resourceFinder);

    ClassInfoBuilder result = cb.readClassInfo(cr);

    // Class info is stored only after a successful read; on failure, null is returned and nothing
    // is registered.
    if (result != null) {
      return cb.storeClassInfo();
    }

    return result;
  }

  private ClassInfo storeClassInfo() {
    ReloadLog.log.debug("Storing class info for {} (super: {})", this.className, classInfo.getSuperName());
    CompiledClassInfo compiled = classInfo.build();
    resourceFinder.putClassInfo(className, compiled);
    recordLanguageStats(compiled);
    return compiled;
  }

  private void recordLanguageStats(ClassInfo cd) {
    if (RebelSettings.isUsageReporting()) {
      JvmLanguage language = cd.getLanguage();
      if ("org/jruby/RubyObject".equals(cd.getSuperName())) {
        // direct subclasses of RubyObject are reported as Ruby
        if (loadedLanguages.add(JvmLanguage.RUBY)) {
          StatisticsCollectorFactory.getInstance().addStatisticsItem("jvm-language-metrics", "loaded", JvmLanguage.RUBY.getName());
        }
      } else if (language != null) {
        if (loadedLanguages.add(language)) {
          StatisticsCollectorFactory.getInstance().addStatisticsItem("jvm-language-metrics", "loaded", language.getName());
        }
      }
    }
  }

  private ClassVisitor wrapWithNameRemapper(ClassVisitor cv, String className, ClassLoader loader) {
    // Before a reload no wrapper is added at all, not even SafeGuardVisitor.
    if (ReloadState.beforeReload()) {
      return cv;
    }
    if (reloadInfo != null) {
      // The remapper gets both the given name and its alternate form, so references to the class
      // itself stay unmapped.
      String slashedClassName = ReloadSupport.toAlternateName(className);
      BuilderNameRemapper remapper = new BuilderNameRemapper(this, className, slashedClassName, loader);
      cv = new ClassRemapper(cv, remapper);
    }

    cv = new SafeGuardVisitor(cv);

    return cv;
  }

}
