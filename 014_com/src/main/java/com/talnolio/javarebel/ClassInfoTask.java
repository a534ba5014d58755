/*
 * Background job, queued by InnerClassScanner.scheduleScan, that parses every member class listed
 * in a LambdaRegistry and records each result as a dependency entry under the outer class name.
 * Member classes that fail to parse are skipped.
 */
package com.talnolio.javarebel;

final class ClassInfoTask implements Runnable {

  final LambdaRegistry classInfo;

  final ReloadModuleGroup environment;

  ClassInfoTask(LambdaRegistry classInfo, ReloadModuleGroup environment) {
    this.classInfo = classInfo;
    this.environment = environment;
  }

  public void run() {
    VersionedRemapper context = new VersionedRemapper(classInfo.getClassName(), environment.getFirstModule());
    for (String innerClassName : classInfo.getMemberNames()) {
      ClassInfo4 ciInner = ClassInfoReader.parseInnerClass(InnerClassScanner.readClassBytes(environment, innerClassName), innerClassName, context, true);
      if (ciInner != null) {
        environment.addDependencyEntry(classInfo.getClassName(), ciInner);
      }
    }
  }
}
