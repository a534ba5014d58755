/*
 * Rewrites a class's bytecode by passing it through the adapters from the supplied
 * ClassVisitorBuilder and writing the result with a ClassHierarchyWriter. When a patch id is set,
 * process first looks for the marker field that an earlier run with the same id left behind, and
 * returns the input bytes unchanged if it finds one. Otherwise events flow reader, then the built
 * adapters, then marker insertion, then optional try/catch wrapping, then the writer. The patchId
 * field is shared with MarkerDetectingVisitor and MarkerInsertingVisitor, so setPatchId must be
 * called before process for either visitor to take part. Any failure during rewriting is passed to
 * ClassPathUtil.logAndRethrow.
 */
package com.talnolio.javarebel;

import java.lang.Module;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class AsmClassProcessor implements ClassBytecodeProcessor {

	private final ClassVisitorBuilder adapterBuilder;
	private final int priorityValue;
	/**
	 * A null value switches off both the already-patched check and the marker insertion.
	 */
	String patchId = null;

	public AsmClassProcessor(ClassVisitorBuilder adapterBuilder, int priorityValue) {
		this.adapterBuilder = adapterBuilder;
		this.priorityValue = priorityValue;
	}

	public AsmClassProcessor(ClassVisitorBuilder adapterBuilder) {
		this(adapterBuilder, 0);
	}

	@Override
	public byte[] process(Object module, ClassLoader loader, String className, byte[] bytes) {
		if (isAlreadyPatched(bytes)) {
			LoggerFactory.getLogger("AsmAdapter").info("Class: {} already patched, skipping: {}", className, patchId);
			return bytes;
		}
		try {
			ClassFileReader r = new ClassFileReader(bytes);
			int major = r.getMajorVersion();
			int writerFlags = ClassWriter.COMPUTE_MAXS;
			// Class files of the Java 7 format or later require stack map frames, so frames are
			// recomputed for them. Older class files only get max stack and max locals recomputed.
			if (major >= Opcodes.V1_7) {
				writerFlags |= ClassWriter.COMPUTE_FRAMES;
			}
			// The writer needs a loader to resolve the class hierarchy, so a null loader falls
			// back to the system loader.
			if (loader == null) {
				loader = ClassPathUtil.getSystemClassLoader();
			}
			ClassWriter w;
			// The module argument is cast to Module only on Java 9 or later, where that type
			// exists; on older runtimes null is passed.
			if (EnvironmentUtil.hasJava9()) {
				w = ClassHierarchyWriter.create((Module)module, loader, r, writerFlags);
			}
			else {
				w = ClassHierarchyWriter.create(null, loader, r, writerFlags);
			}
			
			ClassVisitor preProcessor = w;
			if(InternalFactory.getInstance().getClassBytecodeProcessorIntegration().checkClassBytes()) {
				preProcessor = new TryCatchWrappingClassVisitor(w, false);
			}

			// The marker visitor sits after the built adapters, so the marker field is written
			// into the class the adapters have already produced.
			preProcessor = wrapWithMarkerAdapter(preProcessor);
			// 4: skip stack map frames
			r.accept(adapterBuilder.build(preProcessor), ClassReader.SKIP_FRAMES);
			return w.toByteArray();
		}
		catch (Throwable t) {
			throw ClassPathUtil.logAndRethrow(t);
		}
	}

	/**
	 * Parses the bytes a second time with a detecting visitor that has no delegate. The
	 * one-element array is how that visitor reports its result back.
	 */
	private boolean isAlreadyPatched(byte[] bytes) {
		if (patchId == null) {
			return false; // no patchId provided, can't check
		}
		ClassFileReader r = new ClassFileReader(bytes);
		boolean[] e = new boolean[] {false};
		r.accept(new MarkerDetectingVisitor(this, null, e), ClassReader.SKIP_FRAMES);
		return e[0];
	}

	private ClassVisitor wrapWithMarkerAdapter(ClassVisitor cv) {
		if (patchId != null) {
			cv = new MarkerInsertingVisitor(this, cv);
		}
		return cv;
	}

	/**
	 * Returns this, so the call can be chained onto the constructor.
	 */
	public AsmClassProcessor setPatchId(String patchId) {
		this.patchId = patchId;
		return this;
	}

	@Override
	public int priority() {
		return priorityValue;
	}

	/**
	 * Name of the marker field; both marker visitors use the same literal string.
	 */
	private static final String ALREADY_PATCHED_MARKER = "_jr$$jrAlreadyPatched";

}
