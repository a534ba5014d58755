/*
 * Position manager for one debug process that brings JavaRebel-derived classes into breakpoint
 * handling, leaving line and source mapping to the process's root position manager.
 * createPrepareRequest finds the top-level class enclosing a source position and asks the VM to
 * report every class whose name starts with that class's VM name. A prepared class reaches the
 * original requestor only if the root manager accepts it for the position, and accepted types
 * named with "$$M$" are recorded with JavaRebelIdeaDebuggerPlugin. getAllClasses extends the root
 * manager's list with classes from the same class loader whose names contain the original name
 * plus "$$M".
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.debugger.DebuggerManager;
import com.intellij.debugger.NoDataException;
import com.intellij.debugger.PositionManager;
import com.intellij.debugger.SourcePosition;
import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.requests.ClassPrepareRequestor;
import com.intellij.lang.StdLanguages;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaRebelPositionManager implements PositionManager {

  private final DebugProcess myDebugProcess;
  /**
   * Only carries the VM name out of the read action in createPrepareRequest; it holds the last
   * name resolved.
   */
  private String baseQName;

  public JavaRebelPositionManager(DebugProcess debugProcess) {
    myDebugProcess = debugProcess;
    myDebugProcess.addDebugProcessListener(new RebelDebugContextListener());

  }

  @NotNull
  public List<Location> locationsOfLine(ReferenceType type, SourcePosition position) throws NoDataException {
    // Throwing NoDataException tells the debugger this manager has no line mapping, so another
    // position manager answers.
    throw new NoDataException();
  }

  private void setBaseQName(String qName) {
    this.baseQName = qName;
  }

  private String getBaseQName() {
    return baseQName;
  }

  public ClassPrepareRequest createPrepareRequest(final ClassPrepareRequestor requestor, final SourcePosition position) throws NoDataException {
    // A negative offset or no enclosing class means this manager cannot handle the position.
    final PsiClass psiClass = getClassAt(position);
    if (psiClass == null) throw new NoDataException();
    final PsiClass parent = getTopLevelParentClass(psiClass);
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      public void run() {
        // PSI is read inside a read action; nested classes resolve to their outermost class so
        // that one request covers them all.
        setBaseQName(parent != null ? DebuggerManager.getInstance(parent.getProject()).getVMClassQualifiedName(parent) : null);
      }
    });
    String qName = getBaseQName();
    if (qName == null)
      throw new NoDataException();
    ClassPrepareRequestor waitRequestor = new ClassPrepareRequestor() {
      public void processClassPrepare(final DebugProcess debuggerProcess, final ReferenceType referenceType) {
        // The root manager may call back into this class; the myEnabled guard in getAllClasses
        // stops that from recursing.
        final PositionManager rootPositionManager = debuggerProcess.getPositionManager();
        try {
          // First test: the type has code at the breakpoint line. A NoDataException falls through
          // to the second test, which checks whether the root manager lists the type for the
          // position.
          if (rootPositionManager.locationsOfLine(referenceType, position).size() > 0) {
            requestor.processClassPrepare(debuggerProcess, referenceType);
            JavaRebelPositionManager.this.typePrepared(referenceType);
            return;
          }
        } catch (NoDataException ignored) {
        }
        try {
          List<ReferenceType> positionClasses = rootPositionManager.getAllClasses(position);
          if (positionClasses.contains(referenceType)) {
            requestor.processClassPrepare(debuggerProcess, referenceType);
            JavaRebelPositionManager.this.typePrepared(referenceType);
          }
        } catch (NoDataException ignored) {
        }

      }
    };
    // The trailing '*' matches qName followed by any suffix, so "a.B*" covers "a.B", "a.B$Inner"
    // and "a.B$$M$1".
    return myDebugProcess.getRequestsManager().createClassPrepareRequest(waitRequestor, qName + "*");
  }

  public SourcePosition getSourcePosition(Location location) throws NoDataException {
    throw new NoDataException();
  }

  // Prevents recursion when the root position manager calls back into this one.
  private boolean myEnabled = true;

  @NotNull
  public List<ReferenceType> getAllClasses(SourcePosition classPosition) throws NoDataException {
    JavaRebelDebuggerSettings settings = JavaRebelDebuggerSettings.getInstance();
    // A missing settings object or an unset flag leaves breakpoints enabled; only an explicit
    // false turns this manager off.
    Boolean breakpointsEnabled = settings == null ? null : settings.DEBUG_ENABLE_BREAKPOINTS;
    if (breakpointsEnabled != null && !breakpointsEnabled) throw new NoDataException();
    if (!myEnabled) throw new NoDataException();
    // Cleared during the root call so that a nested call into this method throws instead of
    // recursing; finally restores it even when an exception escapes.
    myEnabled = false;
    try {
      List<ReferenceType> allClasses = myDebugProcess.getPositionManager().getAllClasses(classPosition);
      List<ReferenceType> result = new ArrayList<ReferenceType>(allClasses.size());
      for (ReferenceType refType : allClasses) {
        // Types from the bootstrap loader (null) are skipped and left out of the result entirely.
        if (refType.classLoader() == null) continue;
        List<ReferenceType> definedClasses;
        try {
          definedClasses = refType.classLoader().definedClasses();
        } catch (ObjectCollectedException e) {
          // class loader object was collected
          continue;
        }
        List<ReferenceType> curResult = new ArrayList<ReferenceType>();
        for (ReferenceType definedClass : definedClasses) {
          // Substring test: for "a.B", any defined name containing "a.B$$M", such as "a.B$$M$1",
          // is added ahead of "a.B" itself.
          if (definedClass.name().contains(refType.name() + "$$M")) {
            curResult.add(definedClass);
          }
        }
        if (curResult.size() != 0) result.addAll(curResult);
        result.add(refType);
      }
      // Empty when the root listed nothing or only bootstrap types, which is reported as no data.
      if (result.isEmpty()) throw new NoDataException();
      return result;
    } finally {
      myEnabled = true;
    }
  }

  /**
   * Walks outward through enclosing classes; returns the argument itself when it is not nested.
   */
  private static PsiClass getTopLevelParentClass(PsiClass psiClass) {
    PsiClass parent = PsiTreeUtil.getParentOfType(psiClass, PsiClass.class, true);
    while (parent != null) {
      psiClass = parent;
      parent = PsiTreeUtil.getParentOfType(psiClass, PsiClass.class, true);
    }
    return psiClass;
  }

  private static PsiClass getClassAt(final SourcePosition position) {
    // Mutable holder, because the anonymous Runnable cannot assign a local of the enclosing
    // method.
    class OffsetHolder {
      private int offset = 0;

      public int getOffset() {
        return offset;
      }

      public void setOffset(int offset) {
        this.offset = offset;
      }
    }
    final OffsetHolder offsetHolder = new OffsetHolder();
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      public void run() {
        offsetHolder.setOffset(position.getOffset());
      }
    });
    if (offsetHolder.getOffset() < 0) return null;
    final PsiFile psiFile = position.getFile();
    final List<PsiElement> elementList = new ArrayList<PsiElement>();
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      public void run() {
        // Compiled files are searched directly; source files go through the view provider,
        // restricted to the file's Java tree.
        if (psiFile instanceof PsiCompiledElement) {
          elementList.add(psiFile.findElementAt(offsetHolder.getOffset()));
        } else {
          FileViewProvider viewProvider = psiFile.getViewProvider();
          elementList.add(viewProvider.findElementAt(offsetHolder.getOffset(), StdLanguages.JAVA));
        }
      }
    });
    // Strict is false, so an element that is itself a class counts as the class at the position.
    return PsiTreeUtil.getParentOfType(elementList.get(0), PsiClass.class, false);
  }

  private void typePrepared(ReferenceType referenceType) {
    // Only types carrying the "$$M$" marker are recorded; the plugin stores them under their outer
    // class name.
    if (referenceType.name().contains("$$M$")) {
      JavaRebelIdeaDebuggerPlugin plugin = JavaRebelIdeaDebuggerPlugin.getInstance();
      plugin.addManagedType(myDebugProcess, referenceType.name());
    }
  }
}
