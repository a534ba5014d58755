package com.talnolio.reload;

import com.talnolio.javarebel.ClassRemapperBase;

/**
 * Remaps class names through ClassReloader.stripMarker; one shared instance.
 */
public class NameTransformer extends ClassRemapperBase {

	public static final ClassRemapperBase instance = new NameTransformer();

	@Override
	public String remap(String name) {
		return ClassReloader.stripMarker(name);
	}

}
