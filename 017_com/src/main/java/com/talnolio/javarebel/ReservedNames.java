/*
 * Holds member names and descriptors reserved for generated code: JR_RESERVED_METHODS and
 * JR_RESERVED_FIELDS are hash sets for name lookups, and the descriptor strings are built with
 * TypeDescriptor when the interface initializes.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface ReservedNames {
	
	/**
	 * Descriptor of ObjectFieldStore; both no-arg descriptors are the same string, a method with
	 * no parameters returning that type.
	 */
	public static final String RETURN_TYPE_DESC = TypeDescriptor.getDescriptor(new ObjectFieldStore[0].getClass().getComponentType());
	public static final String NO_ARG_METHOD_DESC = "()"+RETURN_TYPE_DESC;
	public static final String NO_ARG_METHOD_DESC_ALT = "()"+RETURN_TYPE_DESC;
	/**
	 * Method descriptor with parameters RebelMarker, int and Object[] and a void return.
	 */
	public static final String CONSTRUCTOR_DESC = "("+TypeDescriptor.getDescriptor(new RebelMarker[0].getClass().getComponentType())+"I[Ljava/lang/Object;)V";
	
	/**
	 * __JR_STATIC_FIELDS__ and __JR_CLASS__ appear in both sets, so they are reserved as method
	 * and as field names.
	 */
	public static final Set JR_RESERVED_METHODS = 
			new HashSet(Arrays.asList(new String[]{
					"__init__",
					"__rebel_clinit",
					"__jr_selector__",
					"__jr_internal_selector__",
					"__jr_static_selector__",
					"__jr_package_selector__",
					"__jr_check__",
					"__jr_update__",
					"__JR_STATIC_FIELDS__",
					"__jr_copy_enum_filed__",
					"__JR_CLASS__",
					"__jr_get_package_top__",
					"__jr_is_default_method_override__",
					}));
	
	public static final Set JR_RESERVED_FIELDS = 
		new HashSet(Arrays.asList(new String[]{
					"__JR_ACCESSOR__",
					"__JR_FIELDS__",
					"__JR_STATIC_FIELDS__",
					"__JR_CLASS_MANAGER__",
					"_JR_CHECK_COUNTER_",
					"__JR_HOTSWAP__",
					"__JR_CLASS__",
					}));

}
