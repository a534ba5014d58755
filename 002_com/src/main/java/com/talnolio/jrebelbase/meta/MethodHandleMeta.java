/*
 * Meta for a lambda's hidden class that remembers the class owning the lambda. When the hidden
 * class has been reloaded, computeReloadTarget finds its LambdaInfo in the owner's class info and
 * matches it in the current owner version. It then has LambdaSupport.registerLambda build the
 * implementation, which calls linkTo to point this meta at the implementation's target.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.methodhandle.LambdaSupport;
import com.talnolio.reload.ReloadSupport;

/** Handles the versioning and relinkage of the implicit Lambda classes. */
public class MethodHandleMeta extends VersionedClassMeta {

	Class<?> ownerClass;
	
	MethodHandleMeta(Class<?> originalClass, Class<?> hiddenClass) {
		super(hiddenClass, ReloadSupport.getModule(originalClass), null, null);
		this.ownerClass = originalClass;
	}
	
	public static void create(Class<?> originalClass, Class<?> hiddenClass) {
		new MethodHandleMeta(originalClass, hiddenClass);
	}
	
	public Class<?> getOwnerClass() {
		return ownerClass;
	}

	@Override protected ResolvedClass computeReloadTarget() {
		if (!VmAccess.isReloaded(type)) {
			return createTarget(reloadInfo, type);
		}
		
		ClassChange owner = ClassChange.getClassInfo(ownerClass);
		LambdaInfo ref = owner.getLambdas().findLambda(type);

		Class<?> currentOwner = VersionFacade.getCurrentClass(ownerClass);
		LambdaInfo current = ClassChange.getClassInfo(currentOwner).getLambdas().findMatchingLambda(ref);
		LambdaSupport.registerLambda(type, currentOwner, current);
		
		// Only a matched lambda with a resolved method and an implementation class keeps the
		// target that linkTo set; otherwise the hidden class targets itself.
		boolean upToDate = (current != null && current.lambdaMethod != null && current.getImplementationClass() != null);
		if (upToDate) {
			return getResolved();
		}
		else {
			return createTarget(reloadInfo, type);
		}
	}

	public void linkTo(VersionedClassMeta origMeta) {
		latestMeta = origMeta.latestMeta;
		origMeta.reloadTarget = getResolved();
	}

}
