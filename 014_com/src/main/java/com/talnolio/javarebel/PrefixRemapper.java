/*
 * Maps the type through NameRemapper, then prefixes '>'; VersionedRemapper.mapType strips that
 * prefix and returns the rest.
 */
package com.talnolio.javarebel;

class PrefixRemapper extends NameRemapper {
	@Override
	public String mapType(String signature) {
		return '>' + super.mapType(signature);
	}
}
