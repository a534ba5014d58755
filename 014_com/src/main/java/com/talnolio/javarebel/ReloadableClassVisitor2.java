/*
 * Base class adapter that records facts about the visited class in visit: super name, interfaces,
 * version, and the interface, final, enum and annotation flags. It also holds per-class state
 * looked up from ReloadRegistry at construction. It registers interfaces and final classes with
 * ClassHierarchyUtil, writes the class at version 1.5 or later, and at visitEnd may add a
 * synthetic protected constructor that takes the marker type and chains to the superclass.
 * Subclasses supply isMutable and isSelfContained, and getters backed by visit return defaults
 * until visit has run.
 */
package com.talnolio.javarebel;

import java.util.List;

/**
 * Implements additional and common functionality along with specific
 * reloadable class visitor functionality.
 *
 */
public abstract class ReloadableClassVisitor2 extends ClassAdapter
{

  private LambdaRegistry classInfo0;

  private final String internalName;
  private final String originalName;
  private String superName;

  private String[] interfaces;

  private int version;

  protected boolean annotation;

  protected boolean interfaceFlag;

  protected boolean atLeastJava8;

  protected boolean finalFlag = false;

  protected boolean scanned = false;

  protected boolean modified = false;

  protected boolean inner;

  private boolean enumFlag;
  private final boolean reloadable;
  private final boolean checkSubclass;

  private final ClassLoader klassLoader;

  private boolean atLeastJava6;
  private final boolean sharedMode;
  private final Module loaderState;
  private final ReloadModuleGroup reloadContext;
  private final ChangeSet changeSet;

  protected boolean special;

  public boolean isModified()
  {
    return modified;
  }

  private final FieldInsnRewriter rewriter;

  public final FieldInsnRewriter getRewriter()
  {
    return rewriter;
  }

  public final boolean isAtLeastJava6()
  {
    return atLeastJava6;
  }

  public final boolean isSharedMode()
  {
    return sharedMode;
  }

  public final boolean isInterface()
  {
    return interfaceFlag;
  }

  public boolean isJava8Class()
  {
    return atLeastJava8;
  }

  public final boolean isFinalClass()
  {
    return finalFlag;
  }

  public boolean isInner()
  {
    return false;
  }

  public final boolean isEnum()
  {
    return enumFlag;
  }

  public final ClassLoader getClassLoader()
  {
    return klassLoader;
  }

  public final ReloadModuleGroup getReloadContext()
  {
    return reloadContext;
  }

  public final Module getLoaderState()
  {
    return loaderState;
  }

  public ChangeSet getChangeSet()
  {
    return changeSet;
  }

  public final boolean isCheckSubclass()
  {
    return checkSubclass;
  }

  public final ClassVisitor getDelegateVisitor()
  {
    return cv;
  }

  public String[] getInterfaces()
  {
    return interfaces;
  }

  public abstract boolean isMutable();

  /**
   * Names are converted to internal '/' form. The LambdaRegistry, the module and the change set
   * are looked up with the originalName argument exactly as passed, not the converted field, and
   * the values reflect registry state at construction time.
   */
  protected ReloadableClassVisitor2( ClassVisitor cv, String name, String originalName, ClassLoader cl,
      boolean reloadable, boolean checkSubclass, boolean sharedMode )
  {
    super( cv );
    this.reloadable = reloadable;
    this.checkSubclass = checkSubclass;
    this.klassLoader = cl;
    this.internalName = name.replace( '.', '/' );
    this.originalName = originalName.replace( '.', '/' );
    this.sharedMode = sharedMode;
    this.rewriter = new FieldInsnRewriter( this, sharedMode );
    this.classInfo0 = new LambdaRegistry( originalName );
    this.reloadContext = ReloadRegistry.getLoaderModule( getClassLoader() );
    // The module is null when no loader module is registered for this class loader.
    this.loaderState = this.reloadContext == null ? null : this.reloadContext.getModuleByName( originalName );
    this.changeSet = ReloadRegistry.getChangeSetByName( originalName );

    if ( this instanceof ClassReloadAdapter || this instanceof ReloadableClassVisitor ) {
      special = true;
    }
  }

  public final String getInternalName()
  {
    return internalName;
  }

  public final String getOriginalName()
  {
    return originalName;
  }

  public final String getSuperName()
  {
    return superName;
  }

  public final int getVersion()
  {
    return version;
  }

  /**
   * @return whether the class has no super class or its super class is a system class
   */
  public boolean hasNoSuperName()
  {
    // Also true before visit has run, because superName is still null then.
    return superName == null || SystemClasses.isSystemClass( superName );
  }

  /**
   * @return whether the class declares a super class other than Object
   */
  public boolean hasCustomSuperName()
  {
    return superName != null && !ClassNameConstants.objectName.equals( superName );
  }

  public final LambdaRegistry getClassInfo()
  {
    return classInfo0;
  }

  public final MethodInfos getInfoAttributes()
  {
    return classInfo0.getClassInfo2();
  }

  public final ClassInfo getInfoMethods()
  {
    return classInfo0.getClassInfo();
  }

  public List<ExtraMember> getPendingMembers()
  {
    return CollectionUtil.emptyList();
  }

  @Override
  public void visitOuterClass( String owner, String name, String desc )
  {
    // skipCheck is raised only for the duration of the delegate's visitOuterClass call.
    ConflictException.skipCheck.set( Boolean.TRUE );
    super.visitOuterClass( owner, name, desc );
    ConflictException.skipCheck.set( Boolean.FALSE );
  }

  @Override
  public void visit( int version, int access, String name, String signature, String superName, String[] interfaces )
  {
    this.superName = superName;
    this.interfaces = interfaces;
    this.version = version;
    // ASM packs the minor version into the high 16 bits, so masking with 0xFFFF leaves the major
    // version for the comparisons.
    this.atLeastJava6 = ( version & 0xFFFF ) >= Opcodes.V1_6;
    this.interfaceFlag = AccessFlags.hasFlag( access, Opcodes.ACC_INTERFACE );
    this.atLeastJava8 = ( version & 0xFFFF ) >= Opcodes.V1_8;
    this.finalFlag = AccessFlags.hasFlag( access, Opcodes.ACC_FINAL );
    this.enumFlag = AccessFlags.hasFlag( access, Opcodes.ACC_ENUM );
    this.annotation = AccessFlags.hasFlag( access, Opcodes.ACC_ANNOTATION );

    if ( interfaceFlag ) {
      // For interfaces, the bit that ACC_SYNCHRONIZED shares with ACC_SUPER is cleared from the
      // access passed on.
      access = AccessFlags.clearFlags( access, Opcodes.ACC_SYNCHRONIZED );
    }

    if ( reloadable ) {
      if ( interfaceFlag ) {
        ClassHierarchyUtil.registerInterface( getClassLoader(), name );
      } else if ( finalFlag ) {
        ClassHierarchyUtil.registerFinalClass( getClassLoader(), name );
      }
    }

    classInfo0.setSuperName( superName );
    if ( interfaces != null ) {
      classInfo0.setInterfaces( java.util.Arrays.asList( interfaces ) );
    }

    // The raw version, minor bits included, is stored before the emitted version is adjusted.
    classInfo0.setFlags( version );
    // The emitted version is at least V1_5 and the minor version is dropped; for example, a major
    // version of 48 is written as 49.
    super.visit( Math.max( Opcodes.V1_5, version & 0xFFFF ), access, name, signature, superName, interfaces );
    ClassHierarchyUtil.registerInterfaces( getClassLoader(), interfaces );
    // This registration happens whether or not the class is reloadable.
    if ( interfaceFlag ) {
      ClassHierarchyUtil.registerInterface( getClassLoader(), name );
    }
  }

  @Override
  public AnnotationVisitor visitAnnotation( String desc, boolean visible )
  {
    AnnotationVisitor av = super.visitAnnotation( desc, visible );
    return av;
  }

  public abstract boolean isSelfContained();

  @Override
  public void visitEnd()
  {
    // The constructor is added only for classes that are not self-contained and are non-final, not
    // reloadable, or marked somewhere in the hierarchy. It must be emitted before super.visitEnd,
    // because the delegate expects no more members after that call.
    if ( !isSelfContained() ) {
      if ( !isFinalClass() || !isReloadable() || ClassHierarchyUtil.isMarkedAnywhere( internalName ) ) {
        // synthetic constructor taking the marker type, chained to the super class constructor
        MethodVisitor mv = cv.visitMethod( Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PROTECTED, "<init>", "(" + ClassNameConstants.rebelTypeDescriptor + ")V", null, null );
        mv.visitCode();
        mv.visitVarInsn( Opcodes.ALOAD, 0 ); // this
        // Object has no marker constructor, so its no-arg constructor is used; any other
        // superclass gets its own marker constructor called with the marker argument.
        if ( getSuperName().equals( ClassNameConstants.objectName ) ) {
          mv.visitMethodInsn( Opcodes.INVOKESPECIAL, getSuperName(), "<init>", "()V", false );
        } else {
          mv.visitVarInsn( Opcodes.ALOAD, 1 ); // marker
          mv.visitMethodInsn( Opcodes.INVOKESPECIAL, getSuperName(), "<init>", "(" + ClassNameConstants.rebelTypeDescriptor + ")V", false );
        }
        mv.visitInsn( Opcodes.RETURN );
        // The stack holds at most this and the marker, and the locals are this and the marker
        // argument.
        mv.visitMaxs( 2, 2 );
        mv.visitEnd();
      }
    }

    super.visitEnd();
  }

  @Override
  public void visitInnerClass( String name, String outerName, String innerName, int access )
  {
    // Nested entries of a reloadable class are registered as final only when they are final, not
    // interfaces, and their names start with the outer name.
    if ( reloadable && outerName != null ) {
      if ( name.startsWith( outerName )
          && AccessFlags.hasFlag( access, Opcodes.ACC_FINAL )
          && !AccessFlags.hasFlag( access, Opcodes.ACC_INTERFACE ) ) {
        ClassHierarchyUtil.registerFinalClass( getClassLoader(), name );
      }
    }

    super.visitInnerClass( name, outerName, innerName, access );
  }

  public boolean isReloadable()
  {
    return reloadable;
  }

  boolean shouldReloadMember( String classname, String name, String descriptor )
  {
    // Returns true for this$ fields of inner classes, for members of known final or system
    // classes, and for private fields of this final class when subclass checking is off; otherwise
    // it returns false.
    if ( inner && name.startsWith( "this$" ) ) {
      // synthetic outer instance fields of inner classes
      return true;
    }

    if ( ClassHierarchyUtil.isKnownFinalClass( getClassLoader(), classname ) || SystemClasses.isSystemClass( classname ) ) {
      return true;
    }

    if ( !isCheckSubclass() && isFinalClass() && classname.equals( getInternalName() ) ) {
      // The instance field is searched first and then the static one; a member that is not found
      // counts as not reloadable.
      FieldInfo f = getInfoMethods().findInstanceField( name, descriptor );
      if ( f == null ) {
        f = getInfoMethods().findStaticField( name, descriptor );
      }
      return f != null && AccessFlags.isPrivate( f.access );
    }

    return false;
  }

  public boolean isMethodsUnchanged()
  {
    return !getInfoMethods().hasTooManyFields();
  }

  public void setClassInfo( LambdaRegistry classInfo )
  {
    // getInfoAttributes and getInfoMethods read from the replacement from now on.
    this.classInfo0 = classInfo;
  }

  public final boolean isScanned()
  {
    return scanned;
  }

  public boolean isTransformable()
  {
    return true;
  }

}
