/*
 * Builds and recognises synthetic member names by adding fixed markers to existing names. The
 * jrma, get, set, selector, fields-holder and has builders switch on FeatureFlags.isShortNames.
 * When it is set, they replace the readable parts with indexes from SymbolTable and StringCache.
 * Otherwise they embed the original name, an escaped descriptor, and the side or class name with
 * '/' turned into '$'. The is* predicates test only a prefix or suffix, so they match both the
 * short and the long forms.
 */
package com.talnolio.javarebel;

public abstract class RebelNames {
	
	/**
	 * Produces a name without the method or alias marker.
	 */
	public static String stripMarkers(String name) {
		// The method marker is checked first, so a name carrying both markers is cut at the first
		// "$$M$"; "foo$$M$(I)V" becomes "foo".
		if (hasMethodMarker(name)) {
			return name.substring(0, name.indexOf("$$M$"));
		} else if (hasAliasMarker(name)) {
			return name.substring(0, name.indexOf("$$A$"));
		}
		return name;
	}
	
	public static boolean isConstructor(String name) {
		return "<init>".equals(name);
	}

	public static boolean isPythonInit(String name) {
		return "__init__".equals(name);
	}
	
	/**
	 * Produces a method name with a method marker followed by the given descriptor.
	 */
	public static String markMethod(String name, String descriptor) {
		return name + "$$M$" + descriptor;
	}
	
	public static boolean hasMethodMarker(String name) {
		return name.lastIndexOf("$$M$") != -1;
	}
	
	/**
	 * Produces an aliased name.
	 */
	public static String markAlias(String name, String descriptor) {
		return name + "$$A$" + descriptor;
	}
	
	public static boolean hasAliasMarker(String name) {
		return name.lastIndexOf("$$A$") != -1;
	}
	
	public static String markReturn(String name, String descriptor) {
		return name + "$$R$" + descriptor;
	}
	
	public static String stripReturnMarker(String name) {
		// Cuts at the first "$$R$"; a name without that marker is returned unchanged.
		int i = name.indexOf("$$R$");
		if (i != -1) {
			name = name.substring(0, i);
		}
		return name;
	}

	public static boolean hasReturnMarker(String name) {
		return name.lastIndexOf("$$R$") != -1;
	}

	public static String markIndexed(String readableName) {
		return readableName + "$$I";
	}
	
	public static boolean isJrmaName(String memberName) {
		return memberName.startsWith("__jrma__");
	}
	
	/**
	 * Long-form example: name "run", arguments "(Ljava/lang/String;)" and side "a/B" give
	 * "__jrma__run$_Ljava$lang$String$_$a$B". The short form is "__jrma__", the symbol index, "$"
	 * and the side's index.
	 */
	public static String makeJrmaName(String name, String arguments, String side) {
		if (FeatureFlags.isShortNames())
			return "__jrma__" + SymbolTable.getOrAddIndex(name, arguments) + "$" + StringCache.getIndex(side);
		else
			return "__jrma__" + name + "$" + escapeDescriptor(arguments) + "$" + side.replace('/', '$');
	}
	
	public static boolean isJrGetName(String memberName) {
		return memberName.startsWith("__jr_get__");
	}
	
	/**
	 * Same scheme as makeJrmaName, with the field type in place of the argument list.
	 */
	public static String makeJrGetName(String name, String type, String side) {
		if (FeatureFlags.isShortNames())
			return "__jr_get__" + SymbolTable.getOrAddIndex(name, type) + "$" + StringCache.getIndex(side);
		else
			return "__jr_get__" + name + "$" + escapeDescriptor(type) + "$" + side.replace('/', '$');
	}
	
	public static boolean isJrSetName(String memberName) {
		return memberName.startsWith("__jr_set__");
	}

	/**
	 * Same scheme as makeJrGetName but with the setter prefix, so the two names never collide for
	 * the same field.
	 */
	public static String makeJrSetName(String name, String type, String side) {
		if (FeatureFlags.isShortNames())
			return "__jr_set__" + SymbolTable.getOrAddIndex(name, type) + "$" + StringCache.getIndex(side);
		else
			return "__jr_set__" + name + "$" + escapeDescriptor(type) + "$" + side.replace('/', '$');
	}

	public static String markRsSuffix(String name) {
		return name + "__RS__";
	}
	
	public static boolean hasRsSuffix(String memberName) {
		return memberName.endsWith("__RS__");
	}
	
	public static boolean isRebelClinit(String name) {
		return name.equals("__rebel_clinit");
	}
	
	/**
	 * The short form uses the class name's StringCache index; in the long form "a/B" gives
	 * "__jr_super_selector__$a$B".
	 */
	public static String makeSuperSelector(String name) {
		if (FeatureFlags.isShortNames())
			return "__jr_super_selector__$" + StringCache.getIndex(name);
		else
			return "__jr_super_selector__$" + name.replace('/', '$');
	}
	
	public static boolean isSuperSelector(String memberName) {
		return memberName.startsWith("__jr_super_selector__");
	}
	
	public static String makeInitSelector(String name) {
		if (FeatureFlags.isShortNames())
			return "__jr_init_selector__$" + StringCache.getIndex(name);
		else
			return "__jr_init_selector__$" + name.replace('/', '$');
	}
	
	public static boolean isInitSelector(String memberName) {
		return memberName.startsWith("__jr_init_selector__");
	}
	
	public static String makePrivateSelector(String name) {
		if (FeatureFlags.isShortNames())
			return "__jr_private_selector__$" + StringCache.getIndex(name);
		else
			return "__jr_private_selector__$" + name.replace('/', '$');
	}
	
	public static boolean isPrivateSelector(String memberName) {
		return memberName.startsWith("__jr_private_selector__");
	}
	
	/**
	 * There is no matching predicate in this class, and isSpecialName does not recognise this
	 * prefix.
	 */
	public static String makeFieldsHolder(String name) {
		if (FeatureFlags.isShortNames())
			return "__JR_FIELDS__$" + StringCache.getIndex(name);
		else
			return "__JR_FIELDS__$" + name.replace('/', '$');
	}
	
	/**
	 * No separator is placed between name and type; in the long form, name "x" and type "I" give
	 * "hasxI".
	 */
	public static String makeHasName(String name, String type) {
		if (FeatureFlags.isShortNames())
			return "has" + SymbolTable.getOrAddIndex(name, type);
		else
			return "has" + name + escapeDescriptor(type);
	}
	
	/**
	 * For class name "a/B" this yields "(La/B;La/B;)La/B;", which takes two arguments of that
	 * class and returns that class.
	 */
	public static String makeBridgeDescriptor(String className) {
		return "(L" + className + ";L" + className + ";)L" + className + ";";
	}
	
	/**
	 * Maps descriptor punctuation to '_' or '$' so the result can sit inside a member name; for
	 * example, "[I" becomes "$I".
	 */
	private static String escapeDescriptor(String type) {
		return type
		.replace('(', '_')
		.replace(')', '_')
		.replace(' ', '_')
		.replace(';', '$')
		.replace('/', '$')
		.replace('[', '$');
	}
	
	/**
	 * Does not test the method, alias or return markers, fields-holder names or has-names.
	 */
	public static boolean isSpecialName(String memberName) {
		return isJrmaName(memberName) || isJrGetName(memberName) || isJrSetName(memberName) || isSuperSelector(memberName)
			|| isInitSelector(memberName) || isPrivateSelector(memberName) || ReservedNames.JR_RESERVED_METHODS.contains(memberName);
	}

	/**
	 * Tests whether the name is one of the reserved field names.
	 */
	public static boolean isKeptName(String memberName) {
		return ReservedNames.JR_RESERVED_FIELDS.contains(memberName);
	}
	
}
