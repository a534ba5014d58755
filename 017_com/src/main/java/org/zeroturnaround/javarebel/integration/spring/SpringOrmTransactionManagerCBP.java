/*
 * Adds a call after the leaf constructors of each processed class that reports the "spring-orm"
 * package version with the processed class's own class literal. HibernateTransactionManager is
 * left untouched when the pool cannot see org.hibernate.SessionFactory. Every other class is
 * always instrumented.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SpringOrmTransactionManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!ctClass.getSimpleName().equals("HibernateTransactionManager") || JavassistUtil.hasClass(cp, "org.hibernate.SessionFactory")) {
      // Importing the full class name lets the inserted source call VersionStats by its simple
      // name. The Class object is resolved once and kept in the static field below.
      cp.importPackage((versionStatsClass == null ? (versionStatsClass = classForName("org.zeroturnaround.javarebel.util.VersionStats")) : versionStatsClass).getName());
      CBPs.process(cp, ctClass).insertAfterLeafCtors(
          "{ VersionStats.reportPackageImplVersion(\"spring-orm\", " +
          ctClass.getName() +
          ".class); }");
    }
  }
  static Class versionStatsClass;

  static Class classForName(String name) { try { return Class.forName(name); } catch(ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); }}

}
