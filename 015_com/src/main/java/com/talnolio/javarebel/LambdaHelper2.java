/*
 * Static helpers for lambda classes. They restore a lambda class name, give identity-based hashing
 * and equality, and read marker interfaces and bridge types from bootstrap arguments.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Arrays;

public class LambdaHelper2 {	
	public static final int FLAG_SERIALIZABLE = 1;
	public static final int FLAG_MARKERS      = 2;
	public static final int FLAG_BRIDGES      = 4;
	
	private static final TypeDescriptor[] EMPTY_INTERFACES = new TypeDescriptor[0];
	private static final TypeDescriptor[] EMPTY_BRIDGES = new TypeDescriptor[0];	

	public static String fixLambdaName(Class<?> c, String name) {
		int marker = name.indexOf("$$M$");
		if (marker == -1) {
			return name;
		}
		
		// For example, p.C$$M$abc$$Lambda$1 keeps p.C and the $$Lambda$1 tail, giving
		// p.C$$Lambda$1. A name with $$Lambda missing, or placed before the marker, comes back
		// unchanged.
		int lambdaIndex = name.indexOf("$$Lambda");
		
		if (lambdaIndex == -1 || lambdaIndex < marker) {
			return name;
		}
		
		
		String rewritten = name.substring(0, marker);
		String originalName = name.substring(lambdaIndex);
		
		return rewritten + originalName;
	}

	public static int hash(Object key) {
		return System.identityHashCode(key);
	}


	public static boolean eq(Object o1, Object o2) {
		return (o1 == o2);
	}
	

	/**
	 * Elements are compared by reference, not equals; two null arrays count as equal, one null
	 * array as unequal.
	 */
	public static boolean arrayEq(Object[] o1, Object[] o2) {
		if (o1 == o2) {
			return true;
		}
		
		if (o1 == null || o2 == null) {
			return false;
		}
		
		if (o1.length != o2.length) {
			return false;
		}
		
		for (int i = 0; i < o1.length; ++i) {
			if (o1[i] != o2[i]) {
				return false;
			}
		}
		
		return true;
	}

	
	public static LambdaMarkers extractMarkersAndBridges(BootstrapMethod bootstrap, Object[] args) {
		TypeDescriptor[] markerInterfaces = EMPTY_INTERFACES;
		TypeDescriptor[] bridges = EMPTY_BRIDGES;
		
		// From index 3 on, altMetafactory arguments hold a flags int. If the marker bit is set, a
		// count and that many marker types follow. If the bridge bit is set, a count and that many
		// bridge types follow. Any other bootstrap yields empty arrays.
		int pos = 3;
		if (bootstrap.getName().equals("altMetafactory")) {
			int flags = (Integer)args[pos++];
			if ((flags & 2) != 0) {
				int interfaceCount = (Integer)args[pos++];
				markerInterfaces = ArrayUtils.copyOfRange(args, pos, pos + interfaceCount, TypeDescriptor[].class);
				pos += interfaceCount;
			}
						
			if ((flags & 4) != 0) {
				int bridgesCount = (Integer)args[pos++];
				bridges = ArrayUtils.copyOfRange(args, pos, pos + bridgesCount, TypeDescriptor[].class);
			}
			
			// The serializable bit appends Serializable unless it is already among the markers.
			if ((flags & 1) != 0 && !Arrays.asList(markerInterfaces).contains(TypeDescriptor.getType(Serializable.class))) {
				markerInterfaces = ArrayUtils.grow(markerInterfaces, markerInterfaces.length + 1);
				markerInterfaces[markerInterfaces.length - 1] = TypeDescriptor.getType(Serializable.class);
			}
		}

		return new LambdaMarkers(markerInterfaces, bridges);
	}
}
