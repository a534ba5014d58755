package com.talnolio.javarebel;

final class R implements ClassWriterFactory {

	public ClassSink create(ByteCodeWriter cw) {
		return new WrappingClassAdapter(cw);
	}
}
