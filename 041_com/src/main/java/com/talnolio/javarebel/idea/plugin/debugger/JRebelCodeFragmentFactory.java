/*
 * Debugger code-fragment factory that rewrites expressions so that field references, this and
 * super go through a local named that. createCodeFragment builds a default fragment first. Only if
 * the context element's text contains " that;" does it run a visitor over a copy, write the new
 * text back into item and build a second default fragment from it. isContextAccepted limits the
 * factory to contexts whose top-level class the debugger plugin reports as managed for the current
 * debug process, then defers to the default factory. Presentation fragments and evaluator building
 * are passed to the platform unchanged.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.evaluation.CodeFragmentFactory;
import com.intellij.debugger.engine.evaluation.DefaultCodeFragmentFactory;
import com.intellij.debugger.engine.evaluation.TextWithImports;
import com.intellij.debugger.engine.evaluation.expression.EvaluatorBuilder;
import com.intellij.debugger.engine.evaluation.expression.EvaluatorBuilderImpl;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaCodeFragment;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiSuperExpression;
import com.intellij.psi.PsiThisExpression;
import com.intellij.psi.util.PsiTreeUtil;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JRebelCodeFragmentFactory extends CodeFragmentFactory {
  public static final JRebelLanguageFileType JREBEL_FILE_TYPE = new JRebelLanguageFileType();

  public JavaCodeFragment createCodeFragment(TextWithImports item, PsiElement context, final Project project) {
    // The default fragment is both the result when no rewrite applies and the tree the visitor
    // later walks.
    JavaCodeFragment jf = DefaultCodeFragmentFactory.getInstance().createCodeFragment(item, context, project);
    // Without the text " that;" somewhere in the context, e.g. in "Foo that;", the fragment is
    // returned unrewritten.
    if (!context.getText().contains(" that;")) return jf;
    // The innermost class around the context, the context itself included; qualified this and
    // super are compared against it.
    final PsiClass contextClass = PsiTreeUtil.getContextOfType(context, PsiClass.class, false);

    // Rewrites field accesses, this and super so that they go through "that"
    JavaRecursiveElementVisitor visitor = new JavaRecursiveElementVisitor() {

      @Override public void visitReferenceExpression(PsiReferenceExpression expression) {
        // Children are visited before the expression itself is checked.
        super.visitReferenceExpression(expression);
        // The reference at offset 0 of the expression; if it resolves to a field, e.g. count, the
        // whole expression text is re-parsed as that.count in the same context.
        PsiReference ref = expression.findReferenceAt(0);
        if (ref != null){
          PsiElement el = ref.resolve();
          if (el instanceof PsiField){
            expression.replace(JavaPsiFacade.getInstance(project).getElementFactory().createExpressionFromText("that." + expression.getText(), expression.getContext())); 
          }
        }
      }
      @Override public void visitThisExpression(PsiThisExpression expression) {
        String replacement = "that";
        PsiJavaCodeReferenceElement qualifier = expression.getQualifier();
        //Pseudo check for inner class
        if (qualifier != null) {
          // A this qualified with the context class itself, such as Inner.this, becomes
          // ((Inner)that), parenthesized so that in Inner.this.m() the re-parsed text still casts
          // that and not the call. A this qualified with an enclosing class, such as Outer.this, is
          // the outer instance and not that, so it is left unchanged.
          if (!qualifier.isReferenceTo(contextClass)) return;
          replacement = "((" + qualifier.getText() + ")" + replacement + ")";
        }
        expression.replace(JavaPsiFacade.getInstance(project).getElementFactory().createExpressionFromText(replacement, expression.getContext()));
      }

      @Override public void visitSuperExpression(PsiSuperExpression expression) {
        PsiJavaCodeReferenceElement qualifier = expression.getQualifier();
        // Only unqualified super, or super qualified with the context class itself, is rewritten,
        // e.g. super becomes ((Base)that), where Base is the direct superclass's simple name, so
        // super.m() re-parses as a call on the cast. Other qualified super expressions are left as
        // they are.
        if (qualifier == null || contextClass.getQualifiedName().equals(qualifier.getQualifiedName())) {
          expression.replace(JavaPsiFacade.getInstance(project).getElementFactory().createExpressionFromText("((" + contextClass.getSuperClass().getName() + ")that)", expression.getContext()));
        }
      }
    };
    // The visitor works on a copy, so jf's own tree is not changed; only the rewritten text is
    // carried over.
    PsiElement copy = jf.copy();
    copy.accept(visitor);
    // This changes the caller's TextWithImports, and the fragment built next is parsed from the
    // rewritten text.
    item.setText(copy.getText());
    jf = DefaultCodeFragmentFactory.getInstance().createCodeFragment(item, context, project);
    return jf;
  }

  @Override
  public JavaCodeFragment createPresentationCodeFragment(TextWithImports item, PsiElement context, Project project) {
    return DefaultCodeFragmentFactory.getInstance().createPresentationCodeFragment(item, context, project);
  }

  @Override
  public boolean isContextAccepted(PsiElement element) {
    // A null element is rejected.
    if (element != null){
      DebuggerManagerEx debuggerManager = DebuggerManagerEx.getInstanceEx(element.getProject());
      // Managed status is checked by the outermost class's qualified name, so code inside nested
      // or local classes is judged by its top-level class.
      PsiClass contextClass = getTopLevelParentClass(PsiTreeUtil.getContextOfType(element, PsiClass.class, false));
      // Without a debugger context or an enclosing class there is no process or class to ask
      // about, so the context is rejected.
      if (debuggerManager == null || debuggerManager.getContext() == null || contextClass == null) return false;
      if (!JRebelIdeaDebuggerPlugin.getInstance().isManagedClass(debuggerManager.getContext().getDebugProcess(), contextClass.getQualifiedName())){
        return false;
      }
      return DefaultCodeFragmentFactory.getInstance().isContextAccepted(element);
    }
    return false;
  }

  private static PsiClass getTopLevelParentClass(PsiClass psiClass) {
    // Strict lookup skips psiClass itself, so the loop climbs one enclosing class at a time, e.g.
    // a local class in Outer.Inner ends at Outer; a top-level class is returned as is.
    PsiClass parent = PsiTreeUtil.getParentOfType(psiClass, PsiClass.class, true);
    while (parent != null) {
      psiClass = parent;
      parent = PsiTreeUtil.getParentOfType(psiClass, PsiClass.class, true);
    }
    return psiClass;
  }

  @Override
  public LanguageFileType getFileType() {
    return JREBEL_FILE_TYPE;
  }

  @Override
  public EvaluatorBuilder getEvaluatorBuilder() {
    return EvaluatorBuilderImpl.getInstance();
  }

  /**
   * File type for the JavaRebelLanguage below, with its own name, description and icon.
   */
  private static class JRebelLanguageFileType extends LanguageFileType {

    private JRebelLanguageFileType() {
      super(new JavaRebelLanguage());
    }

    @Override
    @NotNull
    public String getDefaultExtension() {
      // Fragment files keep the plain Java extension.
      final String defaultExtension = StdFileTypes.JAVA.getDefaultExtension();
      return defaultExtension;
    }

    @NotNull
    public String getDescription() {
      return "Java with JRebel support is a strange dialect of java where this is replaced with that";
    }

    public Icon getIcon() {
      return JRebelIcons.JREBEL_ICON_16x16;
    }

    @NotNull
    public String getName() {
      return "Java with JRebel support";
    }
  }

  private static class JavaRebelLanguage extends Language {

    public JavaRebelLanguage() {
      super("Java with JRebel support");
    }
  }
}
