/*
 * Holds, as interface constants, the slash-separated internal names and descriptors of JDK and
 * agent classes, plus fixed names for generated classes and members. Each class-based value is
 * computed by TypeDescriptor from a class literal, so it is not a compile-time constant: users
 * read it at run time, and the first such read runs this interface's initializer, which evaluates
 * every class literal here. The pure string names near the end are compile-time constants and are
 * copied into the classes that use them. All fields are implicitly final, so nothing changes after
 * initialization.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Internal names and descriptors of classes used by JRebel, and the names of members it generates.
 */
public interface ClassNameConstants {
    /**
     * Each Name/Descriptor pair describes one class: the internal name as it appears in owner and
     * type operands, the descriptor as it appears inside field and method descriptors.
     */
    String objectName = TypeDescriptor.getInternalName(Object.class);
    String objectDescriptor = TypeDescriptor.getDescriptor(Object.class);
    String className = TypeDescriptor.getInternalName(Class.class);
    String classDescriptor = TypeDescriptor.getDescriptor(Class.class);
    String enumName = TypeDescriptor.getInternalName(Enum.class);
    String enumDescriptor = TypeDescriptor.getDescriptor(Enum.class);
    String classLoaderName = TypeDescriptor.getInternalName(ClassLoader.class);
    String classLoaderDescriptor = TypeDescriptor.getDescriptor(ClassLoader.class);
    String throwableName = TypeDescriptor.getInternalName(Throwable.class);
    String throwableDescriptor = TypeDescriptor.getDescriptor(Throwable.class);
    String stringName = TypeDescriptor.getInternalName(String.class);
    String stringDescriptor = TypeDescriptor.getDescriptor(String.class);
    String stringBufferName = TypeDescriptor.getInternalName(StringBuffer.class);
    String stringBufferDescriptor = TypeDescriptor.getDescriptor(StringBuffer.class);
    String stringBuilderName = TypeDescriptor.getInternalName(StringBuilder.class);
    String stringBuilderDescriptor = TypeDescriptor.getDescriptor(StringBuilder.class);

    String setName = TypeDescriptor.getInternalName(Set.class);
    String setDescriptor = TypeDescriptor.getDescriptor(Set.class);

    String fileName = TypeDescriptor.getInternalName(File.class);
    String fileDescriptor = TypeDescriptor.getDescriptor(File.class);

    String reentrantLockName = TypeDescriptor.getInternalName(ReentrantLock.class);
    String reentrantLockDescriptor = TypeDescriptor.getDescriptor(ReentrantLock.class);

    /**
     * rebelTypeName and rebelTypeDescriptor are derived from Reloadable; the constant name and the
     * class name differ, so search by class when tracing uses.
     */
    String rebelTypeName = TypeDescriptor.getInternalName(Reloadable.class);
    String rebelTypeDescriptor = TypeDescriptor.getDescriptor(Reloadable.class);
    String metaBaseObjectName = TypeDescriptor.getInternalName(MetaBaseObject.class);
    String metaBaseObjectDescriptor = TypeDescriptor.getDescriptor(MetaBaseObject.class);
    String reloadMarkerName = TypeDescriptor.getInternalName(ReloadMarker.class);
    String reloadMarkerDescriptor = TypeDescriptor.getDescriptor(ReloadMarker.class);
    String metaObjectFactoryName = TypeDescriptor.getInternalName(MetaObjectFactory.class);
    String metaObjectFactoryDescriptor = TypeDescriptor.getDescriptor(MetaObjectFactory.class);
    String instanceStateName = TypeDescriptor.getInternalName(InstanceState.class);
    String instanceStateDescriptor = TypeDescriptor.getDescriptor(InstanceState.class);
    String identityUtilsName = TypeDescriptor.getInternalName(IdentityUtils.class);
    String identityUtilsDescriptor = TypeDescriptor.getDescriptor(IdentityUtils.class);

    /**
     * fieldName and methodName hold the internal names of java.lang.reflect.Field and
     * java.lang.reflect.Method, not names of members.
     */
    String fieldName = TypeDescriptor.getInternalName(Field.class);
    String fieldDescriptor = TypeDescriptor.getDescriptor(Field.class);

    String methodName = TypeDescriptor.getInternalName(Method.class);
    String methodDescriptor = TypeDescriptor.getDescriptor(Method.class);

    String constructorName = TypeDescriptor.getInternalName(Constructor.class);
    String constructorDescriptor = TypeDescriptor.getDescriptor(Constructor.class);

    String annotationName = TypeDescriptor.getInternalName(Annotation.class);
    String annotationDescriptor = TypeDescriptor.getDescriptor(Annotation.class);
    String annotatedElementName = TypeDescriptor.getInternalName(AnnotatedElement.class);
    String annotatedElementDescriptor = TypeDescriptor.getDescriptor(AnnotatedElement.class);

    String typeName = TypeDescriptor.getInternalName(Type.class);
    String typeDescriptor = TypeDescriptor.getDescriptor(Type.class);

    String typeVariableName = TypeDescriptor.getInternalName(TypeVariable.class);
    String typeVariableDescriptor = TypeDescriptor.getDescriptor(TypeVariable.class);

    String genericDeclarationName = TypeDescriptor.getInternalName(GenericDeclaration.class);
    String genericDeclarationDescriptor = TypeDescriptor.getDescriptor(GenericDeclaration.class);

    /**
     * Written as literals rather than class literals, so initializing this interface makes no
     * class reference to sun.reflect; the descriptor follows the L<internal name>; form, giving
     * "Lsun/reflect/ConstructorAccessor;".
     */
    String constructorAccessorName = "sun/reflect/ConstructorAccessor";
    String constructorAccessorDescriptor = "L" + constructorAccessorName + ";";

    /**
     * Same literal form as the constructor accessor pair above.
     */
    String methodAccessorName = "sun/reflect/MethodAccessor";
    String methodAccessorDescriptor = "L" + methodAccessorName + ";";

    /**
     * Only a descriptor is kept for ThreadInfo; there is no internal-name constant for it.
     */
    String threadInfoDescriptor = TypeDescriptor.getDescriptor(ThreadInfo.class);

    String reloadManagerName = TypeDescriptor.getInternalName(ReloadManager.class);
    String reloadManagerDescriptor = TypeDescriptor.getDescriptor(ReloadManager.class);

    String fieldAccessorFactoryName = TypeDescriptor.getInternalName(FieldAccessorFactory.class);
    String fieldAccessorFactoryDescriptor = TypeDescriptor.getDescriptor(FieldAccessorFactory.class);
    String bootstrapManagerName = TypeDescriptor.getInternalName(BootstrapManager.class);
    String bootstrapManagerDescriptor = TypeDescriptor.getDescriptor(BootstrapManager.class);
    /**
     * The arraySet pair is derived from HashSetBase, and the definingClass pair from
     * GetDefiningClass, the one type here imported from outside this package and the JDK.
     */
    String arraySetName = TypeDescriptor.getInternalName(HashSetBase.class);
    String arraySetDescriptor = TypeDescriptor.getDescriptor(HashSetBase.class);
    String definingClassName = TypeDescriptor.getInternalName(GetDefiningClass.class);
    String definingClassDescriptor = TypeDescriptor.getDescriptor(GetDefiningClass.class);
    String threadMXBeanName = TypeDescriptor.getInternalName(ThreadMXBean.class);
    String threadMXBeanDescriptor = TypeDescriptor.getDescriptor(ThreadMXBean.class);
    String reloadRegistryName = TypeDescriptor.getInternalName(ReloadRegistry.class);
    String reloadRegistryDescriptor = TypeDescriptor.getDescriptor(ReloadRegistry.class);
    String reloadModuleGroupName = TypeDescriptor.getInternalName(ReloadModuleGroup.class);
    String reloadModuleGroupDescriptor = TypeDescriptor.getDescriptor(ReloadModuleGroup.class);
    String moduleName = TypeDescriptor.getInternalName(Module.class);
    String moduleDescriptor = TypeDescriptor.getDescriptor(Module.class);
    /**
     * Only the descriptor is kept for ChangeSet; from the next line on, most types have only
     * an internal name.
     */
    String reloadContextDescriptor = TypeDescriptor.getDescriptor(ChangeSet.class);
    /**
     * Derived from ReloadRegistry, so it holds the same string as reloadRegistryName.
     */
    String reloadModulesName = TypeDescriptor.getInternalName(ReloadRegistry.class);
    String arrayRedirectorName = TypeDescriptor.getInternalName(ArrayRedirector.class);
    String cacheClearRegistrarName = TypeDescriptor.getInternalName(CacheClearRegistrar.class);
    String referenceComparatorName = TypeDescriptor.getInternalName(ReferenceComparator.class);
    String companionClassLoaderName = TypeDescriptor.getInternalName(CompanionClassLoader.class);
    String objectConverterName = TypeDescriptor.getInternalName(ObjectConverter.class);
    String versionResolverName = TypeDescriptor.getInternalName(VersionResolver.class);
    String debugOutputName = TypeDescriptor.getInternalName(DebugOutput.class);
    String enumTransferName = TypeDescriptor.getInternalName(EnumTransfer.class);
    String reloadFiltersName = TypeDescriptor.getInternalName(ReloadFilters.class);
    String reflectionForwarderName = TypeDescriptor.getInternalName(ReflectionForwarder.class);
    String identityHashesName = TypeDescriptor.getInternalName(IdentityHashes.class);
    String classHelperName = TypeDescriptor.getInternalName(ClassHelper.class);
    String metaFactoryName = TypeDescriptor.getInternalName(MetaFactory.class);
    String moduleRegistryName = TypeDescriptor.getInternalName(ModuleRegistry.class);
    String monitorHelperName = TypeDescriptor.getInternalName(MonitorHelper.class);
    /**
     * Several constants lack the digit of their class: reflectionHelperName comes from
     * ReflectionHelper2, lambdaSupportName from LambdaSupport3, and the methodSignature pair from
     * MethodSignature2.
     */
    String reflectionHelperName = TypeDescriptor.getInternalName(ReflectionHelper2.class);
    String reloadStateName = TypeDescriptor.getInternalName(ReloadState.class);
    String proxyStateCopierName = TypeDescriptor.getInternalName(ProxyStateCopier.class);
    String fieldStateHelperName = TypeDescriptor.getInternalName(FieldStateHelper.class);
    String interfaceFieldHelperName = TypeDescriptor.getInternalName(InterfaceFieldHelper.class);
    String methodModifiersName = TypeDescriptor.getInternalName(MethodModifiers.class);
    String threadInfoHelperName = TypeDescriptor.getInternalName(ThreadInfoHelper.class);
    /**
     * Same class as instanceStateName, so the two hold equal strings.
     */
    String instanceStateTypeName = TypeDescriptor.getInternalName(InstanceState.class);
    String lambdaSupportName = TypeDescriptor.getInternalName(LambdaSupport3.class);
    String methodSignatureName = TypeDescriptor.getInternalName(MethodSignature2.class);
    /**
     * MethodSignature2 gets a descriptor as well, unlike the name-only run above it.
     */
    String methodSignatureDescriptor = TypeDescriptor.getDescriptor(MethodSignature2.class);

    // Suffix for generated class names
    String rebelClassSuffix = "$$C$";

    // Prefixes for members generated by JRebel
    String rebelMemberPrefix = "_jr$";
    /**
     * "_jr$$" itself begins with "_jr$", so every member name below starts with rebelMemberPrefix;
     * a test against "_jr$$" matches the double-prefixed names and also the $rcs, $org, $SID and
     * $ss$ names, which are "_jr$" plus a leading "$".
     */
    String rebelDoublePrefix = "_jr$$";
    /**
     * Concatenations of constants are constants too: this is "_jr$jni$" and the next is
     * "_jr$jnim$"; neither is a prefix of the other, as they differ right after "jni".
     */
    String rebelJniPrefix = rebelMemberPrefix + "jni$";
    String rebelJniMethodPrefix = rebelMemberPrefix + "jnim$";
    /**
     * Marker names "_jr$def" and "_jr$isRel".
     */
    String rebelDefaultMarker = rebelMemberPrefix + "def";
    String rebelIsRebelledMarker = rebelMemberPrefix + "isRel";

    /**
     * These four are built on the single prefix but start with "$", giving "_jr$$rcs", "_jr$$org",
     * "_jr$$SID" and "_jr$$ss$".
     */
    String rebelCallSiteSuffix = rebelMemberPrefix + "$rcs";
    String rebelOriginalPrefix = rebelMemberPrefix + "$org";
    String rebelSidPrefix = rebelMemberPrefix + "$SID";
    String rebelStaticSnapshotPrefix = rebelMemberPrefix + "$ss$";

    /**
     * Expands to "_jr$$hasM$".
     */
    String rebelHasMethodPrefix = rebelDoublePrefix + "hasM$";

    /**
     * The setter, static-put and field-check prefixes use "_jr$$" (e.g. "_jr$$sg$"), while the two
     * ignore prefixes below use "_jr$" ("_jr$ig$", "_jr$ip$").
     */
    String rebelSetterPrefix = rebelDoublePrefix + "sg$";
    String rebelStaticPutPrefix = rebelDoublePrefix + "sp$";
    String rebelFieldCheckPrefix = rebelDoublePrefix + "flc$";
    String rebelIgnoreGetPrefix = rebelMemberPrefix + "ig$";
    String rebelIgnorePutPrefix = rebelMemberPrefix + "ip$";

    /**
     * Fixed member names under "_jr$$", e.g. "_jr$$mod", "_jr$$iniF" and "_jr$$clinit";
     * rebelClinitRebelName expands to "_jr$$rebel_clinit".
     */
    String rebelModifiersName = rebelDoublePrefix + "mod";
    String rebelMtaName = rebelDoublePrefix + "mta";
    String rebelCurrentName = rebelDoublePrefix + "iCur";
    String rebelUpdateThreadInfoName = rebelDoublePrefix + "upTI";
    String rebelInitFieldsName = rebelDoublePrefix + "iniF";
    String rebelNullName = rebelDoublePrefix + "null";
    String rebelClinitName = rebelDoublePrefix + "clinit";
    String rebelClinitRebelName = rebelDoublePrefix + "rebel_clinit";
    /**
     * These three use the single prefix; "_jr$stt" is a prefix of "_jr$stti", so a startsWith test
     * on rebelStateName also matches rebelStateIndexName.
     */
    String rebelSharedName = rebelMemberPrefix + "shr";
    String rebelStateName = rebelMemberPrefix + "stt";
    String rebelStateIndexName = rebelMemberPrefix + "stti";
}
