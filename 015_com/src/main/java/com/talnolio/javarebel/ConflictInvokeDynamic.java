package com.talnolio.javarebel;

/** An invokedynamic instruction that passes conflict information to a runtime bootstrap method. */
public class ConflictInvokeDynamic implements ConflictEmitter {
	final int handleKind;
	final String owner, name, descriptor, dispatchKey;
	/** Non-null when the return value has to be converted to this type. */
	final JavaType fallbackType;
	final ClassLoader loader;
	final String ownerName;

	public ConflictInvokeDynamic(int handleKind, String owner, String name, String descriptor, String dispatchKey, JavaType fallbackType, ClassLoader loader, String ownerName) {
		this.handleKind = handleKind;
		this.owner = owner;
		this.name = name;
		this.descriptor = descriptor;
		this.dispatchKey = dispatchKey;
		this.fallbackType = fallbackType;
		this.loader = loader;
		this.ownerName = ownerName;
	}

	@Override
	public void emit(MethodVisitor mv) {
		// handle kind 6 is a static method
		Handle bsm = new Handle(6,
			com.talnolio.jrebelbase.facade.ConflictSiteBootstrap.class.getName().replace('.', '/'),
			"makeConflictSite", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/Class;ILjava/lang/String;)Ljava/lang/invoke/CallSite;", false
		);

		// After the three standard bootstrap parameters, the static arguments follow the bootstrap
		// descriptor: owner class, handle kind as int, dispatch key.
		mv.visitInvokeDynamicInsn(name, descriptor, bsm, JavaType.getObjectType(owner), handleKind, dispatchKey);

		// The site returned Object for an inaccessible return type, so it is cast back through the
		// reflection bridge.
		if (fallbackType != null) {
			ReflectionBridgeEmitter.emitCast(mv, fallbackType, loader, ownerName);
		}
	}

}
