package com.talnolio.javarebel;

/**
 * A {@link ClassVisitor} that remaps types with the given remapper, using the ASM 9 API.
 */
public class RemappingClassAdapter extends csf {

	/**
	 * Fixes the API level to ASM9; only the delegate and the remapper vary.
	 */
	public RemappingClassAdapter(ClassVisitor cv, csu remapper) {
		super(Opcodes.ASM9, cv, remapper);
	}

}
