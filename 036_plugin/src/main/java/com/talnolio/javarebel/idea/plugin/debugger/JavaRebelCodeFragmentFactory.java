/*
 * Lets the debugger evaluate expressions in classes that JRebel manages by sending references to
 * the current instance through a variable named that. createCodeFragment leaves the default
 * fragment as it is unless the context text contains " that;". When it does, it walks a copy with
 * a visitor that rewrites field references, this and super, writes the new text back into the item
 * and parses it again with the default factory. isContextAccepted turns the factory on only when
 * the settings allow it, a debugger context exists and the outermost enclosing class is managed by
 * the debugger plugin. Presentation fragments and the evaluator builder come from the defaults,
 * and the file type is a custom language type that reuses the Java extension.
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
import com.intellij.psi.PsiExpression;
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

public class JavaRebelCodeFragmentFactory implements CodeFragmentFactory {

	public static final JavarebelLanguageFileType JAVAREBEL_FILE_TYPE = new JavarebelLanguageFileType();

	public JavaCodeFragment createCodeFragment(TextWithImports item, final PsiElement context, final Project project) {
		// The default fragment is always built, and it is the result when the context does not
		// declare that.
		JavaCodeFragment fragment = DefaultCodeFragmentFactory.getInstance().createCodeFragment(item, context, project);
		if (!context.getText().contains(" that;")) {
			return fragment;
		}

		// The innermost class around the context, or the context itself when it is a class. The
		// this and super visitors compare qualifiers against it.
		final PsiClass contextClass = PsiTreeUtil.getContextOfType(context, PsiClass.class, false);
		JavaRecursiveElementVisitor visitor = new JavaRecursiveElementVisitor() {

			public void visitReferenceExpression(PsiReferenceExpression expression) {
				// Children are visited first, so nested references are handled before this
				// expression may be replaced.
				super.visitReferenceExpression(expression);
				PsiReference ref = expression.findReferenceAt(0);
				if (ref != null) {
					PsiElement element = ref.resolve();
					// Only references whose resolved target is a field are prefixed. For example,
					// count becomes that.count.
					if (element instanceof PsiField) {
						// The new expression is created in the original's context, so its names
						// resolve as they did before.
						PsiExpression e = JavaPsiFacade.getInstance(project).getElementFactory().createExpressionFromText("that." + expression.getText(), expression.getContext());
						expression.replace(e);
					}
				}
			}

			public void visitThisExpression(PsiThisExpression expression) {
				// A plain this becomes that, and this qualified with the context class itself, such as
				// Inner.this, becomes ((Inner)that), parenthesized so that in Inner.this.m() the
				// re-parsed text still casts that and not the call. A this qualified with an enclosing
				// class, such as Outer.this, is the outer instance and not that, so it is left unchanged.
				String name = "that";
				PsiJavaCodeReferenceElement thisEl = expression.getQualifier();
				if (thisEl != null) {
					if (!thisEl.isReferenceTo(contextClass)) {
						return;
					}
					name = "((" + thisEl.getText() + ")" + name + ")";
				}

				PsiExpression e = JavaPsiFacade.getInstance(project).getElementFactory().createExpressionFromText(name, expression.getContext());
				expression.replace(e);
			}

			public void visitSuperExpression(PsiSuperExpression expression) {
				PsiJavaCodeReferenceElement superEl = expression.getQualifier();
				// Unqualified super, or super qualified with the context class itself, becomes a
				// parenthesized cast of that to the simple name of the direct superclass, for example
				// ((Base)that), so super.m() re-parses as a call on the cast. Any other qualified
				// super is left unchanged.
				if (superEl == null || contextClass.getQualifiedName().equals(superEl.getQualifiedName())) {
					PsiExpression e = JavaPsiFacade.getInstance(project).getElementFactory().createExpressionFromText("((" + contextClass.getSuperClass().getName() + ")that)", expression.getContext());
					expression.replace(e);
				}
			}
		};

		// The visitor changes a copy and leaves the default fragment alone. The caller's item then
		// gets the rewritten text through setText.
		PsiElement copy = fragment.copy();
		copy.accept(visitor);
		item.setText(copy.getText());
		// Parsing again from the new text gives a fragment whose that references resolve against
		// the context.
		fragment = DefaultCodeFragmentFactory.getInstance().createCodeFragment(item, context, project);
		return fragment;
	}

	public JavaCodeFragment createPresentationCodeFragment(TextWithImports item, PsiElement context, Project project) {
		return DefaultCodeFragmentFactory.getInstance().createPresentationCodeFragment(item, context, project);
	}

	/**
	 * A missing settings object or a null flag counts as enabled. Only an explicit false, or a
	 * null context, rejects the context at once.
	 */
	public boolean isContextAccepted(PsiElement contextElement) {
		JavaRebelDebuggerSettings settings = JavaRebelDebuggerSettings.getInstance();
		Boolean enabled = settings == null ? null : settings.DEBUG_ENABLE_JAVAREBEL_EXPRESSIONS;
		if ((enabled != null && !enabled) || contextElement == null) {
			return false;
		}

		DebuggerManagerEx debuggerManagerEx = DebuggerManagerEx.getInstanceEx(contextElement.getProject());
		// Whether a class is managed is checked by the name of its outermost class, so a context
		// inside an inner class is judged by the class that encloses it.
		PsiClass contextPsiClass = getTopLevelParentClass(PsiTreeUtil.getContextOfType(contextElement, PsiClass.class, false));
		// With no debugger context or no enclosing class, the context is rejected.
		if (debuggerManagerEx != null && debuggerManagerEx.getContext() != null && contextPsiClass != null) {
			if (!JavaRebelIdeaDebuggerPlugin.getInstance().isManagedClass(debuggerManagerEx.getContext().getDebugProcess(), contextPsiClass.getQualifiedName())) {
				return false;
			}

			// Managed classes still have to pass the default factory's own check.
			return DefaultCodeFragmentFactory.getInstance().isContextAccepted(contextElement);
		} else {
			return false;
		}
	}

	/**
	 * Climbs strictly enclosing classes and returns the last one found. A class with no enclosing
	 * class is returned as it is.
	 */
	private static PsiClass getTopLevelParentClass(PsiClass clazz) {
		PsiClass previousClass = clazz;
		PsiClass currentClass = PsiTreeUtil.getParentOfType(clazz, PsiClass.class, true);
		while (currentClass != null) {
			previousClass = currentClass;
			currentClass = PsiTreeUtil.getParentOfType(currentClass, PsiClass.class, true);
		}

		return previousClass;
	}

	public LanguageFileType getFileType() {
		return JAVAREBEL_FILE_TYPE;
	}

	public EvaluatorBuilder getEvaluatorBuilder() {
		return EvaluatorBuilderImpl.getInstance();
	}


	/**
	 * The file type for fragments from this factory. It has a custom language but the Java
	 * extension.
	 */
	private static class JavarebelLanguageFileType extends LanguageFileType {

		private JavarebelLanguageFileType() {
			super(new JavaRebelLanguage());
		}

		@Override
		@NotNull
		public String getDefaultExtension() {
			return StdFileTypes.JAVA.getDefaultExtension();
		}

		@NotNull
		public String getDescription() {
			return JavaRebelLanguage.DESCRIPTION;
		}

		public Icon getIcon() {
			return JRebelIcons.JREBEL_ICON_16x16;
		}

		@NotNull
		public String getName() {
			return JavaRebelLanguage.ID;
		}
	}

	/**
	 * A language that exists only to give the file type its own identity, registered under ID.
	 */
	private static class JavaRebelLanguage extends Language {

		private final static String ID = "Java with JRebel support";
		private final static String DESCRIPTION = "Java with JRebel support is a strange dialect of java where this is replaced with that";

		public JavaRebelLanguage() {
			super(ID);
		}

	}

}
