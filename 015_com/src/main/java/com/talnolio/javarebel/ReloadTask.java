package com.talnolio.javarebel;

import com.talnolio.reload.ReloadModuleGroup;

final class ReloadTask implements Runnable {
  final ReloadModuleGroup context;
  final ClassDescriptor changedEntry;

  ReloadTask(ReloadModuleGroup context, ClassDescriptor classDescriptor) {
    this.context = context;
    this.changedEntry = classDescriptor;
  }

  @Override
  public void run() {
    try {
      // Even on the early return below, the finally block releases the permit.
      if (context.isDisposed()) return;

      VersionRemapper classPath = new VersionRemapper(this.changedEntry.getClassName(), this.context.getOriginalChangeset());

      // Load inner classes of current class
      for (String inner : changedEntry.getInnerClassNames()) {
        byte[] b = ClassScanner.readClassBytes(context, inner);
        // A missing inner class is skipped, and the remaining inner classes are still
        // registered.
        if (b == null) continue;
        ClassDescriptor2 cd = ClassBytesHelper.parseClass(b, inner, classPath, true);
        if (cd != null) {
          context.addDependency( changedEntry.getClassName(), cd);
        }
      }
    } finally {
      ClassScanner.PERMITS.release();
    }
  }
}
