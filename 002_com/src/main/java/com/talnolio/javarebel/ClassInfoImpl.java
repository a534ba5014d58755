/*
 * Builds an immutable ClassChange once from a ClassInfo2 collector. It copies the scalar values,
 * wraps lists and sets in unmodifiable forms, and builds member, method and lambda tables that
 * point back to this object. Every accessor simply returns a stored field.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassInfoImpl extends ClassChange {
	private final int access;
	private final int version;
	private final String sourceFile;

	private final String superClassName;
	private final List<String> interfaceNames;

	private final List<String> exceptions;
	private final boolean signaturePresent;
	private final String signature;
	private final Set<String> publicNames;
	private final Set<String> declaredNames;

	private final Language classData;

	private final MemberTable fieldInfo;
	private final MethodResolver methodInfo;
	private final AnnotationInfo2 annotationInfo;
	private final LambdaTable lambdaInfo;

	private final Set<Dependency> instrumentedRefs;
	private final Set<Dependency> excludedRefs;
	private final Set<String> linkedNames;

	ClassInfoImpl(ClassInfo2 info) {
		super(info.className, info.owner);
		this.access = info.getAccess();
		this.version = info.getVersion();

		this.sourceFile = info.getSourceFile();

		this.superClassName = info.getSuperClassName();

		// Interface names are taken from the collector's permittedSubclasses list, and null
		// becomes an empty list. Collections.unmodifiableList is a view, so later changes to the
		// source list stay visible.
		this.interfaceNames = (info.permittedSubclasses != null ? Collections
				.unmodifiableList(info.permittedSubclasses)
				: Collections.emptyList());

		this.exceptions = (info.innerClasses != null ? Collections
				.unmodifiableList(info.innerClasses) : Collections
				.emptyList());
		// True whenever the innerClasses list exists, even if empty; hasSignature reports this
		// flag.
		this.signaturePresent = (info.innerClasses != null);

		this.classData = info.getClassData();
		// getSignature returns the collector's enclosingMethodName value.
		this.signature = info.enclosingMethodName;

		// These two sets are views over the collector's sets, unlike the three below, which are
		// copied into new HashSets.
		this.publicNames = (!info.interfaceNames.isEmpty() ? Collections
				.unmodifiableSet(info.interfaceNames) : Collections
				.emptySet());
		this.declaredNames = (!info.superTypeNames.isEmpty() ? Collections
				.unmodifiableSet(info.superTypeNames) : Collections
				.emptySet());

		// The tables receive this instance as owner, so lookups such as LambdaTable's scoring can
		// reach back to the class.
		this.fieldInfo = new MemberTable(this, info.fieldRegistry);
		this.methodInfo = new MethodResolver(this, info.methodIndex);
		// Null when callSiteRegistry is empty; ClassChangeFactory treats null annotation info as
		// having no annotations.
		this.annotationInfo = (!info.callSiteRegistry.isEmpty() ? new AnnotationInfo2(
				info.callSiteRegistry) : null);
		this.lambdaInfo = new LambdaTable(this, info.methodRegistry);

		// A HashSet snapshot, so later changes to the collector's set are not seen; an empty input
		// maps to the shared immutable empty set.
		this.instrumentedRefs = (info.incomingDependencies.isEmpty() ? Collections
				.<Dependency> emptySet() : Collections
				.unmodifiableSet(new HashSet<Dependency>(
						info.incomingDependencies)));
		this.excludedRefs = (info.outgoingDependencies.isEmpty() ? Collections
				.<Dependency> emptySet() : Collections
				.unmodifiableSet(new HashSet<Dependency>(
						info.outgoingDependencies)));
		this.linkedNames = (info.annotationNames.isEmpty() ? Collections
				.<String> emptySet() : Collections
				.unmodifiableSet(new HashSet<String>(info.annotationNames)));
	}

	@Override
	public int getAccess() {
		return this.access;
	}

	@Override
	public String getSourceFile() {
		return this.sourceFile;
	}

	@Override
	public String getSuperClassName() {
		return this.superClassName;
	}

	@Override
	public int getVersion() {
		return this.version;
	}

	@Override
	public List<String> getInterfaceNames() {
		return this.interfaceNames;
	}

	@Override
	public MemberTable getFields() {
		return this.fieldInfo;
	}

	@Override
	public MethodResolver getMethods() {
		return this.methodInfo;
	}

	@Override
	public AnnotationInfo2 getAnnotations() {
		return this.annotationInfo;
	}

	@Override
	public LambdaTable getLambdas() {
		return this.lambdaInfo;
	}

	@Override
	public boolean hasSignature() {
		return this.signaturePresent;
	}

	@Override
	public List<String> getExceptions() {
		return this.exceptions;
	}

	@Override
	public Language getClassData() {
		return this.classData;
	}

	@Override
	public String getSignature() {
		return this.signature;
	}

	@Override
	public Set<String> getPublicNames() {
		return this.publicNames;
	}

	@Override
	public Set<String> getDeclaredNames() {
		return this.declaredNames;
	}

	@Override
	public Set<Dependency> getInstrumentedRefs() {
		return this.instrumentedRefs;
	}

	@Override
	public Set<Dependency> getExcludedRefs() {
		return this.excludedRefs;
	}

	@Override
	public Set<String> getLinkedNames() {
		return this.linkedNames;
	}
}
