/*
 * Position manager that handles class-prepare requests and class lookup, and throws
 * NoDataException for line locations and source positions. createPrepareRequest finds the class at
 * a position and requests prepare events for every VM class whose name starts with its top-level
 * class's VM name. It forwards a prepared type to the requestor only when the debug process's own
 * position manager confirms the type. getAllClasses delegates to that manager and adds nested
 * types whose names carry the "$$M" marker.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.debugger.DebuggerManager;
import com.intellij.debugger.NoDataException;
import com.intellij.debugger.PositionManager;
import com.intellij.debugger.SourcePosition;
import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.requests.ClassPrepareRequestor;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JRebelPositionManager implements PositionManager {
  private final DebugProcess myDebugProcess;
  /**
   * Carries the VM name out of the read-action Runnable; it is read right after the action in
   * createPrepareRequest.
   */
  private String baseQName;

  public JRebelPositionManager(final DebugProcess debugProcess) {
    myDebugProcess = debugProcess;
    myDebugProcess.addDebugProcessListener(new RebelDebugContextListener());
  }

  @NotNull public List<Location> locationsOfLine(final ReferenceType type, final SourcePosition position) throws NoDataException {
    // NoDataException tells the debugger this manager has no line locations to offer.
    throw new NoDataException();
  }
  private void setBaseQName(String name){
    baseQName = name;
  }

  private String getBaseQName(){
    return baseQName;
  }

  public ClassPrepareRequest createPrepareRequest(final ClassPrepareRequestor requestor, final SourcePosition position) throws NoDataException {
    PsiClass psiClass = getClassAt(position);
    if (psiClass == null) {throw new NoDataException();}
    final PsiClass parent = getTopLevelParentClass(psiClass);
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override public void run() {
        // The VM name is looked up under a read action, since it reads PSI.
        setBaseQName(parent != null ? DebuggerManager.getInstance(parent.getProject()).getVMClassQualifiedName(parent) : null);
      }
    });
    String baseQName = getBaseQName();
    if (baseQName == null) {
      throw new NoDataException();
    }
    ClassPrepareRequestor waitRequestor = new ClassPrepareRequestor() {
      public void processClassPrepare(final DebugProcess debuggerProcess, final ReferenceType referenceType) {
        PositionManager rootPositionManager = debuggerProcess.getPositionManager();
        try {
          // First test: the process position manager finds code on the position's line in this
          // type. Its NoDataException is ignored so the class-list test still runs.
          if (rootPositionManager.locationsOfLine(referenceType, position).size() > 0) {
            requestor.processClassPrepare(debuggerProcess, referenceType);
            typePrepared(referenceType);
            return;
          }
        }
        catch (NoDataException ignored) {
        }
        try {
          List<ReferenceType> positionClasses = rootPositionManager.getAllClasses(position);
          // Second test: the type is among the classes the process lists for the position.
          if (positionClasses.contains(referenceType)) {
            requestor.processClassPrepare(debuggerProcess, referenceType);
            typePrepared(referenceType);
          }
        }
        catch (NoDataException ignored) {
        }
      }
    };
    // The trailing * widens the match, e.g. com.a.Foo* also matches com.a.Foo$Inner and names that
    // append $$M, so one request covers nested and generated classes.
    return myDebugProcess.getRequestsManager().createClassPrepareRequest(waitRequestor, baseQName + "*");
  }

  public SourcePosition getSourcePosition(final Location location) throws NoDataException {
    throw new NoDataException();
  }

  // Guards against recursive calls through the debug process position manager
  private boolean myEnabled = true;
  @NotNull
  public List<ReferenceType> getAllClasses(SourcePosition classPosition) throws NoDataException {
    // While a call is running, myEnabled is false, so a call that comes back here through the
    // process position manager throws instead of recursing; finally restores the flag.
    if(!myEnabled) throw new NoDataException();
    myEnabled = false;
    try {
      List<ReferenceType> classes = myDebugProcess.getPositionManager().getAllClasses(classPosition);
      List<ReferenceType> result = new ArrayList<ReferenceType>(classes.size());
      for (ReferenceType refType : classes) {
        // JDI reports a null loader for bootstrap-loaded types, and these are dropped.
        if (refType.classLoader() == null) {
          continue;
        }
        List<ReferenceType> curResult = new ArrayList<ReferenceType>();
        for(ReferenceType definedClass : refType.nestedTypes()) {
          // For com.a.Foo, a nested type com.a.Foo$$M$1 matches; such matches are added ahead of
          // the type itself.
          if (definedClass.name().contains(refType.name() + "$$M")) {
          curResult.add(definedClass);
          }
        }
        if (curResult.size() != 0) result.addAll(curResult);
        result.add(refType);
      }
      // An empty result is reported as NoDataException rather than an empty list.
      if (result.isEmpty()) throw new NoDataException();
      return result;
    }
    finally {
      myEnabled = true;
    }
  }
  
  private static PsiClass getTopLevelParentClass(PsiClass psiClass) {
    PsiClass parent = PsiTreeUtil.getParentOfType(psiClass, PsiClass.class, true);
    while (parent != null) {
      psiClass = parent;
      parent = PsiTreeUtil.getParentOfType(psiClass, PsiClass.class, true);
    }
    return psiClass;
  }

  private static PsiClass getClassAt(final SourcePosition position) {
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
      @Override
      public void run() {
        offsetHolder.setOffset(position.getOffset());
      }
    });
    // A negative offset yields no class.
    if(offsetHolder.getOffset() < 0) {
      return null;
    }
    final PsiFile psiFile = position.getFile();
    final List<PsiElement> elementList = new ArrayList<PsiElement>();
    ApplicationManager.getApplication().runReadAction(
      new Runnable() {
        public void run() {
          // Compiled files are searched directly, while source files are searched in their Java
          // language tree.
          if(psiFile instanceof PsiCompiledElement) {
            elementList.add(psiFile.findElementAt(offsetHolder.getOffset()));
          }
          else {
            final FileViewProvider viewProvider = psiFile.getViewProvider();
            elementList.add(viewProvider.findElementAt(offsetHolder.getOffset(), JavaLanguage.INSTANCE));
          }
        }
      }
    );
    // False counts the element itself as a candidate class.
    return PsiTreeUtil.getParentOfType(elementList.get(0), PsiClass.class, false);
  }
  private void typePrepared(ReferenceType referenceType){
    // Only prepared types whose name contains $$M$ are registered with the plugin for this debug
    // process.
    if (referenceType.name().contains("$$M$")){
      JRebelIdeaDebuggerPlugin.getInstance().addManagedType(myDebugProcess, referenceType.name());
    }
  }
}
