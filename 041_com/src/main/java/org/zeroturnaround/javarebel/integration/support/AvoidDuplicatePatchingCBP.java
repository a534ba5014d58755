/*
 * Wraps another Javassist processor so that it runs at most once per class for a given name.
 * Before delegating, it checks a private static final String constant jrAlreadyPatched on the
 * class, which holds a comma-separated list of processor names. After a successful run it appends
 * the name to that list. Each step is logged at warn level.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class AvoidDuplicatePatchingCBP extends JavassistClassBytecodeProcessor {
	private static final Logger LOG = LoggerFactory.getLogger("SDK-CBP");

	private static final String FIELD = "jrAlreadyPatched";

	private final JavassistClassBytecodeProcessor cbp;
	private final String cbpName;

	public AvoidDuplicatePatchingCBP(JavassistClassBytecodeProcessor coreCBP) {
		// The name defaults to the wrapped processor's class name, so two wrappers around the same
		// class share one marker entry.
		this(coreCBP, coreCBP.getClass().getName());
	}

	public AvoidDuplicatePatchingCBP(JavassistClassBytecodeProcessor coreCBP, String cbpName) {
		this.cbp = coreCBP;
		this.cbpName = cbpName;
	}
	@Override
	public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
		LOG.warn("Check for duplicate patching of class: " + cc.getName() + " by: "+cbpName);
		if(!isAlreadyPatched(cc, cbp)) {
			LOG.warn("Patching class: " + cc.getName() + " by: "+cbpName);
			cbp.process(cp, loader, cc);
			// The marker is written only after the delegate returns normally; if it throws, the
			// exception propagates and no name is recorded.
			setAlreadyPatched(cc, cbp);
		} else {
			LOG.warn("Class: " + cc.getName() + " already patched, skipping: "+cbpName);
		}
	}

	private boolean isAlreadyPatched(CtClass cc, JavassistClassBytecodeProcessor cbp) throws Exception {
		try {
			// Exact match on each comma-separated entry; for a stored value "A,B", name "B" counts
			// as patched but "A,B2" does not.
			Object fieldValue = cc.getDeclaredField(FIELD).getConstantValue();
			String[] patchedBy = ((String)fieldValue).split(",");
			for (int i = 0; i < patchedBy.length; i++) {
				if (patchedBy[i].equals(cbpName)) {
					return true;
				}
			}
			return false;
		} catch (NotFoundException notFound) {
			// A class without the marker field has not been patched by anyone.
			return false;
		}
	}

	private void setAlreadyPatched(CtClass cc, JavassistClassBytecodeProcessor cbp) throws Exception {
		try {
			CtField oldField = cc.getDeclaredField(FIELD);
			String value = (String)oldField.getConstantValue();
			// The constant is replaced by removing the field and adding a new one with the longer
			// value, so "A" becomes "A,B". The name goes into the source literal unescaped.
			cc.removeField(oldField);
			String newValue = value+","+cbpName;
			cc.addField(CtField.make("private static final String " + FIELD + " = \"" + newValue +"\";", cc));
		} catch (NotFoundException notFound) {
			cc.addField(CtField.make("private static final String " + FIELD + " = \"" + cbpName +"\";", cc));
		}
	}

}
