package com.talnolio.javarebel;

final class R implements ClassWriterFactory {

	public ClassSink create(ClassWriter cw) {
		return new WrappingClassAdapter(cw);
	}
}
