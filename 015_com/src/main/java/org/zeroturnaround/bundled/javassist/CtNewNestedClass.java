/*
 * Builds a new nested class whose modifier changes are copied into the inner-classes table of its
 * own class file and of its declaring class. The table entries keep the static bit they already
 * had.
 */
package org.zeroturnaround.bundled.javassist;

import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.InnerClassesAttribute;

class CtNewNestedClass extends CtNewClass
{
	CtNewNestedClass(String className, ClassPool cp, boolean isInterface, CtClass superclass)
	{
		super(className, cp, isInterface, superclass);
	}

	public void setModifiers(int mod) {
		mod = mod & ~Modifier.STATIC;
		super.setModifiers(mod);
		String name = getName();
		updateInnerEntry(mod, name, this, true);
	}

	private static void updateInnerEntry(int mod, String name, CtClass clazz,
			boolean outer)
	{
		ClassFile cf = clazz.getClassFile2();
		InnerClassesAttribute ica
			= (InnerClassesAttribute)cf.getAttribute(InnerClassesAttribute.tag);
		// With no inner-classes attribute there is nothing to update.
		if (ica == null)
			return;

		int n = ica.tableLength();
		for (int i = 0; i < n; ++i)
			if (name.equals(ica.innerClass(i))) {
				ica.setAccessFlags(i,
						mod | (ica.accessFlags(i) & Modifier.STATIC));
				String outName = ica.outerClass(i);
				// The recursive call passes false, so the walk stops after the declaring class and
				// goes no further outward.
				if (outName != null && outer)
					try {
						CtClass parent = clazz.getClassPool().get(outName);
						updateInnerEntry(mod, name, parent, false);
					}
					catch (NotFoundException e) {
						throw new RuntimeException("cannot find the declaring class: "
								+ outName);
					}

				// Only the first entry naming this class is updated.
				break;
			}
	}
}
