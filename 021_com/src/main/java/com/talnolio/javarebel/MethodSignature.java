package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/** Convenience class for method signatures. */
public final class MethodSignature {

    /** Name of this method. */
    private final String name;
    /** Formatted descriptor of this method. */
    private final String descriptor;
    /** Map of primitive type -> descriptor code. */
    private static final Map primitiveCodes = new HashMap();
    static {
        primitiveCodes.put( "void", "V" );
        primitiveCodes.put( "byte", "B" );
        primitiveCodes.put( "char", "C" );
        primitiveCodes.put( "double", "D" );
        primitiveCodes.put( "float", "F" );
        primitiveCodes.put( "int", "I" );
        primitiveCodes.put( "long", "J" );
        primitiveCodes.put( "short", "S" );
        primitiveCodes.put( "boolean", "Z" );
    }

    /**
     * Constructs a new <code>MethodSignature</code> by composing
     * the method name and descriptor.
     *
     * @param name  method name
     * @param descriptor  method descriptor
     */
    private MethodSignature( final String name, final String descriptor ) {

        this.name = name;
        this.descriptor = descriptor;
    }

    /**
     * Constructs a new <code>MethodSignature</code>.
     *
     * @param name  method name
     * @param returnType  return type of the method
     * @param argumentTypes array of argument types
     */
    public MethodSignature( final String name, 
                            final JavaType returnType,
                            final JavaType[] argumentTypes ) {

        // The descriptor is built by JavaType from the return and argument types.
        this( name, JavaType.getMethodDescriptor( returnType, argumentTypes ) );
    }

    /**
     * Parses method signatures in the following format:
     * <pre>
     *   returnType methodName '(' [ type [ ',' type ] ... ] ')'
     * </pre>
     * For example:
     * <pre>
     *   void myMethod(String, double, int[])
     * </pre>
     * Unqualified class names are taken to be in java.lang.
     *
     * @throws IllegalArgumentException if the space after the return type
     *         or the closing parenthesis is missing
     */
    public static MethodSignature parse( final String sig ) {

        // Example: "void myMethod(String, double, int[])" gives the name "myMethod" and the
        // descriptor "(Ljava/lang/String;D[I)V".
        int returnTypeEnd = sig.indexOf( ' ' );
        int nameEnd = sig.indexOf( '(', returnTypeEnd ) + 1;
        int argEnd = 0;
        if ( ( returnTypeEnd == -1 ) || ( nameEnd == -1 ) ||
          ( ( argEnd = sig.indexOf( ')', nameEnd ) ) == -1 ) )
        {
            throw new IllegalArgumentException();
        }

        String returnTypeName = sig.substring( 0, returnTypeEnd );
        // The name runs from just after the first space up to '(' and is trimmed.
        String name = sig.substring( returnTypeEnd + 1, nameEnd - 1 ).trim();
        StringBuffer desc = new StringBuffer();
        desc.append( '(' );
        int i = nameEnd;
        int next;
        // Arguments are split on commas. An empty list yields "" from toDescriptor, giving "()".
        do {
            String type;
            next = sig.indexOf( ',', i );
            if ( next == -1 ) {
                type = toDescriptor( sig.substring( i, argEnd ).trim(),
                                     false );
            } else {
                type = toDescriptor( sig.substring( i, next ).trim(),
                                     false );
                i = next + 1;
            }
            desc.append( type );
        } while ( next != -1 );
        desc.append( ')' );
        // The return type is appended after ')', the order the JVM descriptor requires.
        desc.append( toDescriptor( returnTypeName, false ) );

        return new MethodSignature( name, desc.toString() );
    }

    /**
     * Converts a string representation of a Java type into
     * a JVM internal type descriptor.
     *
     * @param externalType  the Java language type
     * @param convertClsName when <code>false</code>, unqualified class
     *        names are taken to be in java.lang
     *
     * @return JVM internal descriptor for the type name provided
     */
    private static String toDescriptor( final String externalType,
                                        final boolean convertClsName ) {

        // deal with empty types
        if ( externalType.equals( "" ) ) {
            return externalType;
        }

        StringBuffer sb = new StringBuffer();

        // check for array types and encode them
        int currentIndex = 0;
        // Adds one '[' per "[]" found, and each search resumes just past the previous match. For
        // example, "int[][]" gives "[[".
        while( ( currentIndex = externalType.indexOf( "[]", currentIndex ) + 1 ) > 0 ) {
            sb.append( '[' );
        }

        // see if the type name is primitive
        String actualType = externalType.substring( 0,
                                                    externalType.length() -
                                                      ( sb.length() << 1 ) );
        String primitiveCode;
        // The trailing two characters per dimension were stripped above, so this assumes the
        // brackets come after the name.
        if ( ( primitiveCode = (String) primitiveCodes.get( actualType ) ) != null ) {
            // it is primitive -- simply append the code
            sb.append( primitiveCode );
        } else {
            // see if this type name is fully qualified;
            // if it is not, it may be placed in java.lang
            sb.append( 'L' );
            // parse always passes false here, so "Foo" becomes "Ljava/lang/Foo;".
            if ( actualType.indexOf( '.' ) < 0 ) {
                if ( !convertClsName ) {
                    sb.append( "java/lang/" );
                }
                sb.append( actualType );
            } else {
                // Dots become slashes, so a nested class must already be written with '$'.
                sb.append( actualType.replace( '.', '/' ) );
            }
            sb.append( ';' );
        }

        return sb.toString();
    }

    /**
     * Gets the name of this method.
     *
     * @return method name
     */
    public final String getName() {

        return this.name;
    }

    /**
     * Gets the descriptor of this method.
     *
     * @return method descriptor
     */
    public final String getDescriptor() {

        return this.descriptor;
    }

    /**
     * Returns string representation of this 
     * <code>MethodSignature</code>.
     *
     * @return string representation of this signature
     */
    public final String toString() {

        // The name is followed directly by the descriptor, e.g. "myMethod(I)V".
        return name + descriptor;
    }

    /**
     * Compares this <code>MethodSignature</code> to
     * the one specified.
     *
     * @param o signature to compare this one to
     *
     * @return <code>true</code> if both represent the same signature,
     *         <code>false</code> otherwise
     */
	public final boolean equals( final Object o ) {

        // equals() contract check
        if ( !( o instanceof MethodSignature ) ) {
            return false;
        }

        MethodSignature sig = (MethodSignature) o;
        if ( name.equals( sig.name ) &&
               descriptor.equals( sig.descriptor ) ) {

            return true;
        }

        return false;
    }

    /**
     * Returns hash code of this object.
     *
     * @return hash code for this object
     */
	public final int hashCode() {

        // Uses the same two fields as equals, so equal signatures hash alike.
        return ( name.hashCode() ^ descriptor.hashCode() );
    }
}
