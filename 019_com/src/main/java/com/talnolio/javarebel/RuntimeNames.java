package com.talnolio.javarebel;

/**
 * Internal names ("java/lang/Object") and descriptors ("Ljava/lang/Object;") of the types that
 * the bytecode emitters of this package name. The runtime owners are the classes that hold the
 * static helpers the emitters call (e.g. REFLECTION_OWNER holds invokeWithNoParams).
 */
public interface RuntimeNames {

  String OBJECT_INTERNAL = "java/lang/Object";
  String OBJECT = OBJECT_INTERNAL;
  String OBJECT_OWNER = OBJECT_INTERNAL;
  String OBJECT_CLASS = OBJECT_INTERNAL;
  String OBJECT_DESC = "Ljava/lang/Object;";
  String OBJECT_ARRAY_DESC = "[" + OBJECT_DESC;
  String CLASS_INTERNAL = "java/lang/Class";
  String CLASS = CLASS_INTERNAL;
  String CLASS_DESC = "Ljava/lang/Class;";
  String classDescriptor = CLASS_DESC;
  String STRING = "java/lang/String";
  String STRING_DESC = "Ljava/lang/String;";
  String THROWABLE = "java/lang/Throwable";
  String INT_DESC = "I";
  String ENUM_BASE = "java/lang/Enum";
  String CLASS_LOADER_DESC = "Ljava/lang/ClassLoader;";
  String METHOD = "java/lang/reflect/Method";
  String METHOD_DESC = "L" + METHOD + ";";
  String FIELD = "java/lang/reflect/Field";
  String FIELD_DESC = "L" + FIELD + ";";
  String CONSTRUCTOR = "java/lang/reflect/Constructor";
  String CONSTRUCTOR_DESC = "L" + CONSTRUCTOR + ";";
  String ANNOTATION_DESC = "Ljava/lang/annotation/Annotation;";
  String ANNOTATED_ELEMENT = "java/lang/reflect/AnnotatedElement";
  String ANNOTATED_ELEMENT_DESC = "L" + ANNOTATED_ELEMENT + ";";
  String GENERIC_DECLARATION = "java/lang/reflect/GenericDeclaration";
  String GENERIC_DECLARATION_DESC = "L" + GENERIC_DECLARATION + ";";
  String TYPE_VARIABLE_DESC = "Ljava/lang/reflect/TypeVariable;";
  String THREAD_INFO_DESC = "Ljava/lang/management/ThreadInfo;";
  /** Return types of ReflectionForwarder.getAccessorWithParams / getConAccessorWithParams. */
  String METHOD_ACCESSOR_DESC = "Lsun/reflect/MethodAccessor;";
  String ACCESSOR_DESC = "Lsun/reflect/ConstructorAccessor;";

  /** Package prefixes of the agent's own classes, as they appear in descriptors. */
  String AGENT_PACKAGE = "com/talnolio/javarebel/";
  String RELOAD_PACKAGE = "com/talnolio/reload/";
  String REBEL_PACKAGE = "com/talnolio/jrebelbase/";
  String SDK_PACKAGE = "org/zeroturnaround/javarebel/";

  /** The base of reloadable objects, that the _jr$ methods are called on (see JrMethodCalls). */
  String RUNTIME_OWNER = "com/talnolio/javarebel/Reloadable";
  String RELOADABLE_TYPE = RUNTIME_OWNER;
  String RELOADABLE_DESC = "L" + RUNTIME_OWNER + ";";
  /** The object argument of the static helpers that take a Reloadable. */
  String ACCESS_CONTEXT_DESC = RELOADABLE_DESC;
  /** Argument of the synthetic constructor that every rewritten class gets from its base. */
  String CLASS_VISITOR_DESC = RELOADABLE_DESC;
  /**
   * The superclass given to classes that extend Object: Reloadable, or MetaBaseObject
   * when the class is always rewritten. OLD_CLASS_PATTERN is the regular expression of the old
   * superclass in a generic signature.
   */
  String PLAIN_BASE = RUNTIME_OWNER;
  String PLAIN_DESC = RELOADABLE_DESC;
  String REBEL_BASE = "com/talnolio/javarebel/MetaBaseObject";
  String REBEL_DESC = "L" + REBEL_BASE + ";";
  String OLD_CLASS_PATTERN = "Ljava/lang/Object;";
  String BASE_CLASS = RUNTIME_OWNER;
  String BASE_CLASS_NAME = RUNTIME_OWNER;
  String DEFAULT_BASE_CLASS = RUNTIME_OWNER;
  String ALWAYS_REWRITE_BASE_CLASS = REBEL_BASE;
  String OBJECT_BASE = RUNTIME_OWNER;
  String BASE_OBJECT_INTERNAL = RUNTIME_OWNER;
  String SKIPPED_SUPER_INTERNAL = REBEL_BASE;
  String NON_EXCLUDED_CLASS = RUNTIME_OWNER;
  /** Descriptors of the _jr$xHas / _jr$xSCr arguments (String key, Object value) and of _jr$gShr. */
  String OBJECT_TYPE = STRING_DESC;
  String CLASS_TYPE = OBJECT_DESC;
  String SHARED_TYPE = "Lcom/talnolio/javarebel/InstanceState;";
  String SHARED_DESC = SHARED_TYPE;
  String SHR_FIELD_DESC = SHARED_TYPE;
  /** The receiver argument of the generated static field getters. */
  String RECEIVER_DESC = OBJECT_DESC;

  /**
   * GetDefiningClass: ReloadModuleClass rewrites its isReloaded/flipReloaded/
   * getDefiningReloadModule bodies to read the _jr$isRel / _jr$def fields of java/lang/Class.
   */
  String MODULE_CLASS_NAME = "com/talnolio/GetDefiningClass";
  String BOOT_RELOADED_CLASS = MODULE_CLASS_NAME;
  String DIRECT_CALL_OWNER = MODULE_CLASS_NAME;
  String runtimeClassName = CLASS_INTERNAL;
  String MODULE_OWNER = "com/talnolio/javarebel/ModuleRegistry";
  String MODULE_DESC = "Lcom/talnolio/javarebel/Module;";
  String DEF_FIELD_DESC = MODULE_DESC;

  /** Owners of the static helpers that generated code calls. */
  String REFLECTION_OWNER = "com/talnolio/javarebel/ReflectionForwarder";
  String META_DESC = "Lcom/talnolio/javarebel/MetaObjectFactory;";
  String SHARED_OWNER = "com/talnolio/javarebel/MetaFactory";
  String FIELD_OWNER = "com/talnolio/javarebel/StateTransferUtil";
  String STATIC_OWNER = "com/talnolio/javarebel/StaticFieldAccess";
  String FILTER_OWNER = "com/talnolio/javarebel/ReloadMemberFilter";
  String HASH_OWNER = "com/talnolio/javarebel/IdentityHashes";
  String COMPARE_HELPER_OWNER = "com/talnolio/javarebel/ReloadComparator";
  String CAST_HELPER_OWNER = "com/talnolio/javarebel/ObjectConverter";
  String CACHE_HELPER_OWNER = "com/talnolio/javarebel/CacheRegistration";
  String COMPANION_OWNER = "com/talnolio/javarebel/CompanionLoader";
  String ENUM_OWNER = "com/talnolio/javarebel/EnumTransfer";
  String RELOAD_HELPER_OWNER = "com/talnolio/javarebel/VersionUtils";
  String DIRECT_HELPER_OWNER = RELOAD_HELPER_OWNER;
  String DIRECT_SUPPORT_OWNER = REFLECTION_OWNER;
  String CLASS_META_OWNER = "com/talnolio/javarebel/ReloadAwareReflection";
  String DUMP_OWNER = "com/talnolio/javarebel/DebugDump";
  String METHOD_OWNER = "com/talnolio/javarebel/MethodModifierUtil";
  String FIELD_ACCESSOR_OWNER = "com/talnolio/javarebel/FieldAccessorFactory";
  String BRIDGE_OWNER = "com/talnolio/javarebel/ReflectionHelper2";
  String ACCESSIBLE_OWNER = BRIDGE_OWNER;
  String ARRAY_HELPER_OWNER = "com/talnolio/javarebel/ArrayRedirector";
  String MONITOR_OWNER = "com/talnolio/javarebel/MonitorHelper";
  String PROXY_OWNER = "com/talnolio/javarebel/ProxyStateCopier";
  String THREAD_OWNER = "com/talnolio/javarebel/ThreadInfoHelper";
  /** Holder of the resolved class, name and argument types of a reflective call. */
  String REFLECTION_ARGS = "com/talnolio/javarebel/MethodSignature2";
  String HELPER_CLASS = REFLECTION_OWNER;
  String GENERIC_HELPER = REFLECTION_OWNER;
  String CACHE_OWNER = "com/talnolio/javarebel/CacheRegistry";
}
