/*
 * Inserts a spring-orm version report into the leaf constructors of the processed class, skipping
 * HibernateTransactionManager when org.hibernate.SessionFactory cannot be found in the pool.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.VersionStats;

public class SpringOrmTransactionManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // Any other class is always processed; HibernateTransactionManager is processed only when the
    // Hibernate class resolves.
    if (!ctClass.getSimpleName().equals("HibernateTransactionManager")
        || JavassistUtil.hasClass(cp, "org.hibernate.SessionFactory")) {
      // A RuntimeException from patching is logged with its message and not rethrown.
      try {
        CBPs.process(cp, ctClass)
            .importClass(VersionStats.class)
            .insertAfterLeafCtors("{ VersionStats.reportPackageImplVersion(\"spring-orm\", " + ctClass.getName() + ".class); }");
      } catch (RuntimeException e) {
        LoggerFactory.getLogger("Spring").warn("Failed to process {}, because of: {}", ctClass.getName(), e.getMessage());
      }
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader classLoader) {
    // Keys the cache on the same class that picks the branch in process, since whether that class
    // is present changes the output.
    return CachingPolicy.keyOnClasses(cp, "org.hibernate.SessionFactory");
  }

}
