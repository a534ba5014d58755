/*
 * Wraps a method so that its code first checks at run time whether the class is current and jumps
 * to a redirect block if it is not. That block is appended when maxs are visited. Both halves run
 * under the same condition, !reloadBeforeCall && !skipReload, so the reload label is placed
 * exactly when something jumps to it. A null target makes skipReload true, so target is never
 * dereferenced in that case.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;

class MethodRedirectAdapter extends WrappedMethodVisitor {

	private final Label reloadLabel = new Label();
	private final Label skipLabel = new Label();
	private final boolean skipReload;
	private final boolean reloadBeforeCall;
	private final FieldInfo target;
	private final RedirectMethodKind callKind;

	MethodRedirectAdapter(ReloadableClassEditor methodInfo, MethodVisitor mv, FieldInfo target) {
		super(mv, methodInfo);
		this.target = target;
		// A null target never reloads before the call. Otherwise all four conditions must hold,
		// including the super name equalling the class name.
		reloadBeforeCall = (target == null)? false 
		      :(!RebelFlags.isDebugSync() 
		              && JavaRuntimeInfo.allowsReloadBeforeCall() 
		              && ReloadState.beforeReload() 
		              && (methodInfo.getSuperName().equals(methodInfo.getClassName())));
		skipReload = target == null || methodInfo.isCommonSuperEnabled();
		boolean isDefault = methodInfo.isNestedInterface() && methodInfo.hasSuperResolverFlag() && target != null && !target.isStatic() && !target.isPrivate();
		// The kinds are tested in order: static or no target, then default instance, private
		// interface, private, and plain instance. A private target in a nested interface therefore
		// becomes PRIVATEINTERFACEMETHOD, never PRIVATEMETHOD.
		callKind = target == null || target.isStatic() ? RedirectMethodKind.STATICMETHOD :
			isDefault ? RedirectMethodKind.DEFAULTINSTANCEMETHOD :
			target.isPrivate() && methodInfo.isNestedInterface() ? RedirectMethodKind.PRIVATEINTERFACEMETHOD :
	          target.isPrivate() ? RedirectMethodKind.PRIVATEMETHOD : RedirectMethodKind.INSTANCEMETHOD;
	}

	@Override
	protected void onCodeVisited() {
		
		if(reloadBeforeCall) {
		    // Pushes the target's flags as a short constant and pops them at once, so the operand
		    // stack is unchanged on entry.
		    visitIntInsn(17, target.flags);
		    visitInsn(87);
		}
		else if(!skipReload) {
		    MethodRedirectEmitter.emitMethodRedirect(mv, callKind, methodInfo.getClassName(), target.getDescriptor(), reloadLabel, skipLabel);
		}
	}

	@Override
	protected void onMaxsVisited() {
		if (!reloadBeforeCall && !skipReload) {
		    MethodRedirectEmitter.emitRedirect(mv, callKind, methodInfo.getClassName(), target.getName(), target.getDescriptor(), target.flags, reloadLabel, skipLabel, methodInfo.getClassVersion());
		}
	}
}
