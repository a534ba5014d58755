/*
 * Collects the JVM type names and generated member names that the bytecode rewriters in this
 * package compare against or emit. Most _INTERNAL and _DESC pairs are computed from class literals
 * through TypeDescriptor. ClassFilter2 compares the computed internal names against slash-form
 * names such as "com/talnolio/jrebelbase/...", so these values are in slash form too. The
 * hand-written pairs use the same forms, for example "sun/reflect/MethodAccessor" and
 * "Lsun/reflect/MethodAccessor;". The "_jr$" and "$$" strings at the end are field names and name
 * prefixes that rewritten classes carry, such as the serial-id field that Sha1Adapter adds.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.ObjectIdentity;
import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.facade.ArrayForwarder;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.ClassForwarder;
import com.talnolio.jrebelbase.facade.MetaFacade;
import com.talnolio.jrebelbase.facade.ConvertedMemberRef;
import com.talnolio.jrebelbase.facade.DebugDump;
import com.talnolio.jrebelbase.facade.EnumFacade;
import com.talnolio.jrebelbase.facade.FieldStateHelper;
import com.talnolio.jrebelbase.facade.ForwardCallSites;
import com.talnolio.jrebelbase.facade.IdentityFacade;
import com.talnolio.jrebelbase.facade.ObjectHashes;
import com.talnolio.jrebelbase.facade.LambdaForwarder;
import com.talnolio.jrebelbase.facade.MethodHandleFacade;
import com.talnolio.jrebelbase.facade.MethodModifiers;
import com.talnolio.jrebelbase.facade.ClassInitSupport;
import com.talnolio.jrebelbase.facade.MonitorFacade;
import com.talnolio.jrebelbase.facade.ForwardingFacade;
import com.talnolio.jrebelbase.facade.ReloadReflection;
import com.talnolio.jrebelbase.facade.MemberFilter;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.facade.SharedObjectState;
import com.talnolio.jrebelbase.facade.ThreadInfoFilter;
import com.talnolio.jrebelbase.reflection.FieldAccessorFactory;
import com.talnolio.reload.Marker;
import com.talnolio.reload.ReloadSupport;
import com.talnolio.reload.ReloadManager;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ClassVersions;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;


/**
 * Every field is implicitly public static final. Fields built from a computed value are set in the
 * interface initializer, which runs on the first read of any of them, and every class literal in
 * that initializer must resolve at that point. Fields holding string literals are compile-time
 * constants: the compiler copies them into the classes that use them, so a changed value reaches
 * only code that is recompiled.
 */
public interface KnownNames {

  /**
   * ReloadCheckAdapter compares class names with this value to single out java/lang/Object: it
   * skips the reload preamble there when reloading is enabled, and otherwise adds an INSTANCEOF
   * guard.
   */
  String OBJECT_INTERNAL = TypeDescriptor.getInternalName(Object.class);
  String OBJECT_DESC = TypeDescriptor.getDescriptor(Object.class);
  String CLASS_INTERNAL = TypeDescriptor.getInternalName(Class.class);
  String CLASS_DESC = TypeDescriptor.getDescriptor(Class.class);
  String ENUM_INTERNAL = TypeDescriptor.getInternalName(Enum.class);
  String ENUM_DESC = TypeDescriptor.getDescriptor(Enum.class);
  String CLASSLOADER_INTERNAL = TypeDescriptor.getInternalName(ClassLoader.class);
  String CLASSLOADER_DESC = TypeDescriptor.getDescriptor(ClassLoader.class);
  String THROWABLE_INTERNAL = TypeDescriptor.getInternalName(Throwable.class);
  String THROWABLE_DESC = TypeDescriptor.getDescriptor(Throwable.class);
  String STRING_INTERNAL = TypeDescriptor.getInternalName(String.class);
  String STRING_DESC = TypeDescriptor.getDescriptor(String.class);
  String STRINGBUFFER_INTERNAL = TypeDescriptor.getInternalName(StringBuffer.class);
  String STRINGBUFFER_DESC = TypeDescriptor.getDescriptor(StringBuffer.class);
  String STRINGBUILDER_INTERNAL = TypeDescriptor.getInternalName(StringBuilder.class);
  String STRINGBUILDER_DESC = TypeDescriptor.getDescriptor(StringBuilder.class);
  String SET_INTERNAL = TypeDescriptor.getInternalName(Set.class);
  String SET_DESC = TypeDescriptor.getDescriptor(Set.class);
  String FILE_INTERNAL = TypeDescriptor.getInternalName(File.class);
  String FILE_DESC = TypeDescriptor.getDescriptor(File.class);
  String REENTRANT_LOCK_INTERNAL = TypeDescriptor.getInternalName(ReentrantLock.class);
  String REENTRANT_LOCK_DESC = TypeDescriptor.getDescriptor(ReentrantLock.class);
  /**
   * emitDispatch uses this name for its INSTANCEOF test and CHECKCAST on this before it calls
   * JrStubInvokers.emitIsCurrent.
   */
  String VERSIONED_OBJECT_INTERNAL = TypeDescriptor.getInternalName(VersionedObject.class);
  String VERSIONED_OBJECT_DESC = TypeDescriptor.getDescriptor(VersionedObject.class);
  String RELOADABLE_OBJECT_INTERNAL = TypeDescriptor.getInternalName(ReloadableObject.class);
  String RELOADABLE_OBJECT_DESC = TypeDescriptor.getDescriptor(ReloadableObject.class);
  String MARKER_INTERNAL = TypeDescriptor.getInternalName(Marker.class);
  String MARKER_DESC = TypeDescriptor.getDescriptor(Marker.class);
  String CLASS_META_INTERNAL = TypeDescriptor.getInternalName(com.talnolio.jrebelbase.meta.ClassMeta.class);
  String CLASS_META_DESC = TypeDescriptor.getDescriptor(com.talnolio.jrebelbase.meta.ClassMeta.class);
  String SHARED_OBJECT_STATE_INTERNAL = TypeDescriptor.getInternalName(SharedObjectState.class);
  String SHARED_OBJECT_STATE_DESC = TypeDescriptor.getDescriptor(SharedObjectState.class);
  String OBJECT_IDENTITY_INTERNAL = TypeDescriptor.getInternalName(ObjectIdentity.class);
  String OBJECT_IDENTITY_DESC = TypeDescriptor.getDescriptor(ObjectIdentity.class);
  String FIELD_INTERNAL = TypeDescriptor.getInternalName(Field.class);
  String FIELD_DESC = TypeDescriptor.getDescriptor(Field.class);
  String METHOD_INTERNAL = TypeDescriptor.getInternalName(Method.class);
  String METHOD_DESC = TypeDescriptor.getDescriptor(Method.class);
  String CONSTRUCTOR_INTERNAL = TypeDescriptor.getInternalName(Constructor.class);
  String CONSTRUCTOR_DESC = TypeDescriptor.getDescriptor(Constructor.class);
  String ANNOTATION_INTERNAL = TypeDescriptor.getInternalName(Annotation.class);
  String ANNOTATION_DESC = TypeDescriptor.getDescriptor(Annotation.class);
  String ANNOTATED_ELEMENT_INTERNAL = TypeDescriptor.getInternalName(AnnotatedElement.class);
  String ANNOTATED_ELEMENT_DESC = TypeDescriptor.getDescriptor(AnnotatedElement.class);
  String ACCESSIBLE_OBJECT_INTERNAL = TypeDescriptor.getInternalName(AccessibleObject.class);
  String ACCESSIBLE_OBJECT_DESC = TypeDescriptor.getDescriptor(AccessibleObject.class);
  String MEMBER_INTERNAL = TypeDescriptor.getInternalName(Member.class);
  String MEMBER_DESC = TypeDescriptor.getDescriptor(Member.class);
  String TYPE_INTERNAL = TypeDescriptor.getInternalName(Type.class);
  String TYPE_DESC = TypeDescriptor.getDescriptor(Type.class);
  String TYPE_VARIABLE_INTERNAL = TypeDescriptor.getInternalName(TypeVariable.class);
  String TYPE_VARIABLE_DESC = TypeDescriptor.getDescriptor(TypeVariable.class);
  String GENERIC_DECLARATION_INTERNAL = TypeDescriptor.getInternalName(GenericDeclaration.class);
  String GENERIC_DECLARATION_DESC = TypeDescriptor.getDescriptor(GenericDeclaration.class);
  /**
   * The sun/reflect accessor names are literals rather than class literals, so reading them needs
   * no such class to exist. ClassFilter2.isInternalClass treats most names under sun/reflect/ as
   * internal.
   */
  String CONSTRUCTOR_ACCESSOR_INTERNAL = "sun/reflect/ConstructorAccessor";
  String CONSTRUCTOR_ACCESSOR_DESC = "Lsun/reflect/ConstructorAccessor;";
  String METHOD_ACCESSOR_INTERNAL = "sun/reflect/MethodAccessor";
  String METHOD_ACCESSOR_DESC = "Lsun/reflect/MethodAccessor;";
  /**
   * Only the descriptor form exists for ThreadInfo; there is no THREAD_INFO_INTERNAL.
   */
  String THREAD_INFO_DESC = TypeDescriptor.getDescriptor(ThreadInfo.class);
  String RELOAD_MANAGER_INTERNAL = TypeDescriptor.getInternalName(ReloadManager.class);
  String RELOAD_MANAGER_DESC = TypeDescriptor.getDescriptor(ReloadManager.class);
  String FIELD_ACCESSOR_FACTORY_INTERNAL = TypeDescriptor.getInternalName(FieldAccessorFactory.class);
  String FIELD_ACCESSOR_FACTORY_DESC = TypeDescriptor.getDescriptor(FieldAccessorFactory.class);
  String BOOTSTRAP_GENERATOR_INTERNAL = TypeDescriptor.getInternalName(BootstrapBuilder.class);
  String BOOTSTRAP_GENERATOR_DESC = TypeDescriptor.getDescriptor(BootstrapBuilder.class);
  String ORDERED_SET_INTERNAL = TypeDescriptor.getInternalName(OrderedSet.class);
  String ORDERED_SET_DESC = TypeDescriptor.getDescriptor(OrderedSet.class);
  /**
   * ClassFilter2 exempts GET_DEFINING_CLASS_INTERNAL and OBJECT_IDENTITY_INTERNAL from its
   * com/talnolio filters. Moving or renaming either class changes what gets transformed and
   * loaded.
   */
  String GET_DEFINING_CLASS_INTERNAL = TypeDescriptor.getInternalName(GetDefiningClass.class);
  String GET_DEFINING_CLASS_DESC = TypeDescriptor.getDescriptor(GetDefiningClass.class);
  String THREAD_MXBEAN_INTERNAL = TypeDescriptor.getInternalName(ThreadMXBean.class);
  String THREAD_MXBEAN_DESC = TypeDescriptor.getDescriptor(ThreadMXBean.class);
  /**
   * The field names do not match the classes they hold: MODULE_REGISTRY holds ReloadSupport,
   * RELOAD_MODULE holds MarkerContext, and RELOAD_TRACKER_DESC holds ClassVersions. Code that
   * emits these values uses those classes.
   */
  String MODULE_REGISTRY_INTERNAL = TypeDescriptor.getInternalName(ReloadSupport.class);
  String MODULE_REGISTRY_DESC = TypeDescriptor.getDescriptor(ReloadSupport.class);
  String RELOAD_MODULE_GROUP_INTERNAL = TypeDescriptor.getInternalName(ReloadModuleGroup.class);
  String RELOAD_MODULE_GROUP_DESC = TypeDescriptor.getDescriptor(ReloadModuleGroup.class);
  String RELOAD_MODULE_INTERNAL = TypeDescriptor.getInternalName(MarkerContext.class);
  String RELOAD_MODULE_DESC = TypeDescriptor.getDescriptor(MarkerContext.class);
  String RELOAD_TRACKER_DESC = TypeDescriptor.getDescriptor(ClassVersions.class);
  /**
   * The java/lang/invoke names are also literals, so the interface initializer does not touch
   * those classes. CALL_SITE has a descriptor only.
   */
  String METHOD_TYPE_INTERNAL = "java/lang/invoke/MethodType";
  String METHOD_TYPE_DESC = "Ljava/lang/invoke/MethodType;";
  String METHOD_HANDLE_INTERNAL = "java/lang/invoke/MethodHandle";
  String METHOD_HANDLE_DESC = "Ljava/lang/invoke/MethodHandle;";
  String LOOKUP_INTERNAL = "java/lang/invoke/MethodHandles$Lookup";
  String LOOKUP_DESC = "Ljava/lang/invoke/MethodHandles$Lookup;";
  String CALL_SITE_DESC = "Ljava/lang/invoke/CallSite;";
  /**
   * From here to CONVERTED_MEMBER_REF, the helper classes have internal names only. They appear as
   * owners in emitted method calls, where no descriptor form is needed.
   */
  String ARRAY_FACADE_INTERNAL = TypeDescriptor.getInternalName(ArrayForwarder.class);
  String CLEAR_CACHE_REGISTRAR_INTERNAL = TypeDescriptor.getInternalName(CacheClearRegistrar.class);
  String IDENTITY_COMPARATOR_INTERNAL = TypeDescriptor.getInternalName(IdentityFacade.class);
  String CAST_CONVERTER_INTERNAL = TypeDescriptor.getInternalName(ValueConverter.class);
  String RELOAD_VERSIONS_INTERNAL = TypeDescriptor.getInternalName(VersionFacade.class);
  String DEBUG_DUMP_INTERNAL = TypeDescriptor.getInternalName(DebugDump.class);
  String ENUM_RELOAD_SUPPORT_INTERNAL = TypeDescriptor.getInternalName(EnumFacade.class);
  String RELOAD_FILTERS_INTERNAL = TypeDescriptor.getInternalName(MemberFilter.class);
  String REFLECTION_FORWARDER_INTERNAL = TypeDescriptor.getInternalName(ForwardingFacade.class);
  String IDENTITY_HASHES_INTERNAL = TypeDescriptor.getInternalName(ObjectHashes.class);
  String CLASS_FORWARDER_INTERNAL = TypeDescriptor.getInternalName(ClassForwarder.class);
  String CLASS_META_FACADE_INTERNAL = TypeDescriptor.getInternalName(MetaFacade.class);
  String MODULE_FACADE_INTERNAL = TypeDescriptor.getInternalName(ClassInitSupport.class);
  String MONITOR_FACADE_INTERNAL = TypeDescriptor.getInternalName(MonitorFacade.class);
  String RELOAD_AWARE_REFLECTION_INTERNAL = TypeDescriptor.getInternalName(ReloadReflection.class);
  String RELOAD_STATE_INTERNAL = TypeDescriptor.getInternalName(ReloadState.class);
  String SPECIAL_PROXY_STATE_COPIER_INTERNAL = TypeDescriptor.getInternalName(ProxyStateCopier.class);
  String FIELD_STATE_HELPER_INTERNAL = TypeDescriptor.getInternalName(FieldStateHelper.class);
  String INTERFACE_FIELD_INITIALIZER_INTERNAL = TypeDescriptor.getInternalName(InterfaceFieldHelper.class);
  String METHOD_MODIFIERS_INTERNAL = TypeDescriptor.getInternalName(MethodModifiers.class);
  String THREAD_INFO_FILTER_INTERNAL = TypeDescriptor.getInternalName(ThreadInfoFilter.class);
  /**
   * This is computed from the same class as SHARED_OBJECT_STATE_INTERNAL, so the two strings are
   * equal and a comparison with either gives the same answer.
   */
  String SHARED_OBJECT_STATE_ALT_INTERNAL = TypeDescriptor.getInternalName(SharedObjectState.class);
  String LAMBDA_FORWARDER_INTERNAL = TypeDescriptor.getInternalName(LambdaForwarder.class);
  String FORWARD_CALL_SITES_INTERNAL = TypeDescriptor.getInternalName(ForwardCallSites.class);
  String METHOD_HANDLE_FACADE_INTERNAL = TypeDescriptor.getInternalName(MethodHandleFacade.class);
  String CONVERTED_MEMBER_REF_INTERNAL = TypeDescriptor.getInternalName(ConvertedMemberRef.class);
  String CONVERTED_MEMBER_REF_DESC = TypeDescriptor.getDescriptor(ConvertedMemberRef.class);
  /**
   * Both marker prefixes begin with "$$" rather than the "_jr$" used below, so a
   * startsWith(JR_PREFIX) test does not match them.
   */
  String CLASS_MARKER_PREFIX = "$$C$";
  String FIELD_MARKER_PREFIX = "$$F$";
  /**
   * JR_DOUBLE_PREFIX begins with JR_PREFIX. A startsWith(JR_PREFIX) test therefore matches every
   * "_jr$" name below, including all the "_jr$$" ones. A separate check against JR_DOUBLE_PREFIX
   * is needed to tell the two groups apart.
   */
  String JR_PREFIX = "_jr$";
  String JR_DOUBLE_PREFIX = "_jr$$";
  /**
   * JNI_METHOD_PREFIX does not extend JNI_PREFIX: "_jr$jni$" and "_jr$jnim$" differ at the eighth
   * character. So a name built with one never starts with the other, but both start with
   * JR_PREFIX.
   */
  String JNI_PREFIX = "_jr$jni$";
  String JNI_METHOD_PREFIX = "_jr$jnim$";
  /**
   * The single-dollar fields (def, isRel, and later shr, stt, stti) fall outside JR_DOUBLE_PREFIX.
   * The "$$" fields such as rcs, org and SID fall inside it.
   */
  String DEF_FLAG_FIELD = "_jr$def";
  String IS_REL_FLAG_FIELD = "_jr$isRel";
  String RCS_FIELD = "_jr$$rcs";
  String ORG_FIELD = "_jr$$org";
  /**
   * Sha1Adapter watches for a field with this name. If none is seen, it adds one, together with
   * serialVersionUID, both holding the same computed long.
   */
  String SERIAL_ID_FIELD = "_jr$$SID";
  /**
   * These names end in "$", so whatever follows the prefix in a member name stays separate from
   * it. HAS_METHOD, SG, SP and FLC sit under JR_DOUBLE_PREFIX, while IG and IP use the single
   * form.
   */
  String SS_PREFIX = "_jr$$ss$";
  String HAS_METHOD_PREFIX = "_jr$$hasM$";
  String SG_PREFIX = "_jr$$sg$";
  String SP_PREFIX = "_jr$$sp$";
  String FLC_PREFIX = "_jr$$flc$";
  String IG_PREFIX = "_jr$ig$";
  String IP_PREFIX = "_jr$ip$";
  /**
   * Each of these whole field names begins with JR_DOUBLE_PREFIX. CLINIT_FIELD and
   * REBEL_CLINIT_FIELD share only that prefix, so neither is a prefix of the other.
   */
  String MOD_FIELD = "_jr$$mod";
  String MTA_FIELD = "_jr$$mta";
  String ICUR_FIELD = "_jr$$iCur";
  String UPTI_FIELD = "_jr$$upTI";
  String INIF_FIELD = "_jr$$iniF";
  String NULL_FIELD = "_jr$$null";
  String CLINIT_FIELD = "_jr$$clinit";
  String REBEL_CLINIT_FIELD = "_jr$$rebel_clinit";
  /**
   * STTI_FIELD begins with STT_FIELD, so a startsWith(STT_FIELD) test matches both. Only an equals
   * test tells them apart.
   */
  String SHR_FIELD = "_jr$shr";
  String STT_FIELD = "_jr$stt";
  String STTI_FIELD = "_jr$stti";

}
