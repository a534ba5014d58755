/*
 * Name remapper whose shared instance maps each name through ReloadSupport.stripMarker.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.NameRemapper;

public class NameTransformer extends NameRemapper {

	public static final NameRemapper instance = new NameTransformer();

	@Override
	public String map(String name) {
		return ReloadSupport.stripMarker(name);
	}

}
