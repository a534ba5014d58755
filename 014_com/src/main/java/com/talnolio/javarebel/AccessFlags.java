/*
 * Bit-mask helpers for class-file access flags defined in Opcodes: single-flag tests,
 * package-private detection, clearing bits, and a space-separated list of the names of the flags
 * set in an access word. It also has reflection helpers that force a member to be accessible and
 * write a declared field. A descriptor check reports whether a type descriptor names one of the
 * eight primitive wrapper classes in java.lang.
 */
package com.talnolio.javarebel;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Useful helper methods to inspect/modify access flags.
 *
 */
public class AccessFlags
{

  public static boolean hasFlag( int access, int flag )
  {
    // Every bit of flag must be set, so a combined mask such as ACC_PUBLIC | ACC_STATIC matches
    // only when both bits are present.
    return ( access & flag ) == flag;
  }

  public static boolean isPrivate( int access )
  {
    return hasFlag( access, Opcodes.ACC_PRIVATE );
  }

  public static boolean isPublic( int access )
  {
    return hasFlag( access, Opcodes.ACC_PUBLIC );
  }

  public static boolean isProtected( int access )
  {
    return hasFlag( access, Opcodes.ACC_PROTECTED );
  }

  public static boolean isPackagePrivate( int access )
  {
    // Package-private means none of the three visibility bits is set: an access of only ACC_FINAL
    // gives true, while ACC_PUBLIC | ACC_FINAL gives false.
    return ( access & ( Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED ) ) == 0;
  }

  public static int clearFlags( int access, int flag )
  {
    // Only the bits in flag are cleared and every other bit is kept; clearing a flag that is not
    // present returns access unchanged.
    return access & ~flag;
  }

  public static boolean isNative( int access )
  {
    return hasFlag( access, Opcodes.ACC_NATIVE );
  }

  public static boolean isStatic( int access )
  {
    return hasFlag( access, Opcodes.ACC_STATIC );
  }

  public static boolean isFinal( int access )
  {
    return hasFlag( access, Opcodes.ACC_FINAL );
  }

  public static boolean isSynchronized( int access )
  {
    return hasFlag( access, Opcodes.ACC_SYNCHRONIZED );
  }

  static boolean isAbstract( int access )
  {
    return hasFlag( access, Opcodes.ACC_ABSTRACT );
  }

  // access flags
  private static final ObjectMap<Integer, String> FLAG_NAMES = new ObjectMap<Integer, String>();
  static {
    // Keys are the flag bit values from Opcodes, and describeFlags walks these entries to name the
    // bits set in an access word.
    FLAG_NAMES.put( Opcodes.ACC_PUBLIC, "ACC_PUBLIC" );
    FLAG_NAMES.put( Opcodes.ACC_PRIVATE, "ACC_PRIVATE" );
    FLAG_NAMES.put( Opcodes.ACC_PROTECTED, "ACC_PROTECTED" );
    FLAG_NAMES.put( Opcodes.ACC_STATIC, "ACC_STATIC" );
    FLAG_NAMES.put( Opcodes.ACC_FINAL, "ACC_FINAL" );
    FLAG_NAMES.put( Opcodes.ACC_SUPER, "ACC_SUPER" );
    FLAG_NAMES.put( Opcodes.ACC_SYNCHRONIZED, "ACC_SYNCHRONIZED" );
    FLAG_NAMES.put( Opcodes.ACC_VOLATILE, "ACC_VOLATILE" );
    FLAG_NAMES.put( Opcodes.ACC_BRIDGE, "ACC_BRIDGE" );
    FLAG_NAMES.put( Opcodes.ACC_VARARGS, "ACC_VARARGS" );
    FLAG_NAMES.put( Opcodes.ACC_TRANSIENT, "ACC_TRANSIENT" );
    FLAG_NAMES.put( Opcodes.ACC_NATIVE, "ACC_NATIVE" );
    FLAG_NAMES.put( Opcodes.ACC_INTERFACE, "ACC_INTERFACE" );
    FLAG_NAMES.put( Opcodes.ACC_ABSTRACT, "ACC_ABSTRACT" );
    FLAG_NAMES.put( Opcodes.ACC_STRICT, "ACC_STRICT" );
    FLAG_NAMES.put( Opcodes.ACC_SYNTHETIC, "ACC_SYNTHETIC" );
    FLAG_NAMES.put( Opcodes.ACC_ANNOTATION, "ACC_ANNOTATION" );
    FLAG_NAMES.put( Opcodes.ACC_ENUM, "ACC_ENUM" );
  }

  public static String describeFlags( int access )
  {
    StringBuilder sb = new StringBuilder();
    for ( Map.Entry<Integer, String> entry : FLAG_NAMES.entrySet() ) {
      // A name is added when any bit of its key is set. Names appear in the map's iteration order,
      // each followed by a space, so a non-empty result ends with a space and access 0 gives an
      // empty string.
      if ( ( access & entry.getKey() ) > 0 ) {
        sb.append( entry.getValue() ).append( " " );
      }
    }
    return sb.toString();
  }


  /**
   * Used for setting accessible on field, method or constructor.
   *
   * @param e can be field, method or constructor.
   * @return the accessible object.
   */
  public static <E extends AccessibleObject> E makeAccessible( E e )
  {
    // The same object is returned so the call can wrap a lookup inline, as setFieldValue does.
    e.setAccessible( true );
    return e;
  }

  public static void setFieldValue( Class<?> klass, Object o, String name, Object val )
  {
    // Only fields declared on klass itself are found, not inherited ones. Any throwable, such as a
    // missing field or a value of the wrong type, is swallowed, and the call then has no effect.
    try {
      Field f = makeAccessible( klass.getDeclaredField( name ) );
      f.set( o, val );
    }
    catch ( Throwable t ) {
      // nothing to do
    }
  }

  /**
   * Checks boxed type.
   *
   * @param desc descriptor.
   * @return is boxed type.
   */
  public static boolean isBoxedType( String desc )
  {
    // The prefix test rejects primitive descriptors such as "I", array descriptors and other
    // packages before any full string comparison is made.
    if ( !desc.startsWith( "Ljava/lang/" ) ) {
      return false;
    }
    return desc.equals( "Ljava/lang/Boolean;" )
        || desc.equals( "Ljava/lang/Integer;" )
        || desc.equals( "Ljava/lang/Double;" )
        || desc.equals( "Ljava/lang/Float;" )
        || desc.equals( "Ljava/lang/Byte;" )
        || desc.equals( "Ljava/lang/Short;" )
        || desc.equals( "Ljava/lang/Character;" )
        || desc.equals( "Ljava/lang/Long;" );
  }

}
