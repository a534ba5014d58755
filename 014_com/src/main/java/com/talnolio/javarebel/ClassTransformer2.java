/*
 * Rewrites a class's bytes so that its public static main(String[]) first calls MainHook.main, but
 * only while MainHook.mainStarted is still false. hasMainMethod decides whether the class has such
 * a method, using a cheap byte scan followed by a parse through MainMethodDetector. Only when it
 * does is the class parsed again, through MethodWrappingClassVisitor and MainMethodInjector into a
 * ClassWriter. Each phase is timed with a PerfTimer.
 */
package com.talnolio.javarebel;

/** <p> Internal transformer class. Injects the hook into main method. </p>
  */
public class ClassTransformer2 {

	public static byte[] transform(byte[] clazz) {

		// A class without a matching main, or any class seen after main has started, is returned
		// as the same array.
		if ( !MainHook.mainStarted && hasMainMethod(clazz)) {

			PerfTimer perfTimer = PerfTimer.createStopWatch("transform#main");
			try {
				ClassReader cr = new ClassReader(clazz);
				ClassWriter cw = new ClassWriter(cr, 0);
				MainMethodInjector mmi = new MainMethodInjector(cw);
				MethodWrappingClassVisitor mwcv = new MethodWrappingClassVisitor(mmi);

				// Chain order is reader, then mwcv, then mmi, then cw, so the injector sees each
				// event before the writer does.
				cr.accept(mwcv, 0);

				clazz = cw.toByteArray();
			} finally {
				if (perfTimer != null) {
					perfTimer.stop();
				}
			}
		}

		return clazz;
	}

	private static boolean hasMainMethod(byte[] clazz) {
		PerfTimer perfTimer = PerfTimer.createStopWatch("transform#hasMain");
		try {
			byte[] mainBytes = new byte[] { 'm', 'a', 'i', 'n' };
			// Prefilter: bytes that never contain the four ASCII bytes of "main" cannot declare
			// the method, so the class is rejected without parsing.
			if ( !ArrayUtils.containsBytes(clazz, mainBytes)) {
				return false;
			}
			try {
				ClassReader cr = new ClassReader(clazz);
				ClassWriter cw = new ClassWriter(cr, 0);
				MainMethodDetector mmd = new MainMethodDetector(cw);
				// MainMethodDetector throws MainMethodFoundException on the first match, which
				// ends the parse early; a normal return means no match was found.
				cr.accept(mmd, 7);
			} catch (MainMethodFoundException ex) {
				return true;
			}

			return false;
		} finally {
			if (perfTimer != null) {
				perfTimer.stop();
			}
		}
	}
}
