/*
 * Class adapter that forwards everything unchanged while gathering a class's name, access bits,
 * interfaces, non-private constructors and methods, and qualifying fields as sort keys. At
 * visitEnd the class must not be an interface and no serialVersionUID field may have been visited.
 * It then writes those parts in sorted order to a data stream and hashes them with SHA. Finally it
 * adds a static final long serialVersionUID holding the first eight digest bytes. Seeing a
 * serialVersionUID field stops collection, which also cancels the added field.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Adds a computed serialVersionUID field to non-interface classes that do not
 * declare one themselves.
 */
public final class SerialVersionUidAdder extends ClassAdapter {

  private Collection fields = new ArrayList();

  private boolean hasSerialVersionUid;

  private boolean hasStaticInit;

  private Collection constructors = new ArrayList();

  private Collection methods = new ArrayList();

  private String className;

  private int access;

  private String[] interfaces;

  private boolean collecting;

  public SerialVersionUidAdder(final ClassVisitor cv) {
    super( cv );
  }

  public final void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
    collecting = ( access & Opcodes.ACC_INTERFACE ) == 0;
    if( collecting ) {
      className = name;
      this.access = access;
      this.interfaces = interfaces;
    }
    super.visit( version, access, name, signature, superName, interfaces );
  }

  public final MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    if( collecting ) {
      if( name.equals( "<clinit>" ) ) hasStaticInit = true;

      // Only these modifier bits count; other flags such as synthetic or bridge are masked out so
      // they do not change the hash.
      int mods = access & ( Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_STRICT );

      // Private methods and constructors are left out; <clinit> is kept out of the list because it
      // is written separately from hasStaticInit.
      if( ( access & Opcodes.ACC_PRIVATE ) == 0 ) {
        if( name.equals( "<init>" ) ) {
          constructors.add( new SortKey( name, mods, desc ) );
        }
        else if( !name.equals( "<clinit>" ) ) {
          methods.add( new SortKey( name, mods, desc ) );
        }
      }
    }
    return cv.visitMethod( access, name, desc, signature, exceptions );
  }

  public final ReloadTarget visitField(final int access, final String name, final String desc, final String signature, final Object value) {
    if( collecting ) {
      if( name.equals( "serialVersionUID" ) ) {
        // The current field is still recorded below, but with collecting off nothing is computed.
        collecting = false;
        hasSerialVersionUid = true; // no point to continue collecting
      }
      int mods = access & ( Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT );

      // A field is left out only when it is private and also static or transient: private static
      // is dropped, while plain private and public static are kept.
      if( ( access & Opcodes.ACC_PRIVATE ) == 0 || ( access & ( Opcodes.ACC_STATIC | Opcodes.ACC_TRANSIENT ) ) == 0 ) {
        fields.add( new SortKey( name, mods, desc ) );
      }
    }
    return super.visitField( access, name, desc, signature, value );
  }

  public final void visitEnd() {
    if( collecting && !hasSerialVersionUid ) {
      try {
        long svUid = computeSerialVersionUid();
        // No access bit is set, so the added field is package-private; its constant is the
        // computed hash.
        cv.visitField( Opcodes.ACC_FINAL | Opcodes.ACC_STATIC, "serialVersionUID", "J", null, new Long( svUid ) );
      } catch ( Throwable e ) {
        throw new RuntimeException( "Error while computing SVUID for " + className, e );
      }
    }
    super.visitEnd();
  }

  private long computeSerialVersionUid() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream dos = null;
    try {
      dos = new DataOutputStream( bytes );
      dos.writeUTF( className.replace( '/', '.' ) );
      // Only the public, final, interface and abstract bits of the class enter the hash.
      dos.writeInt( access & ( Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT ) );

      // Sorted so the order in which interfaces are declared does not change the hash.
      Arrays.sort( interfaces );
      for( int i = 0; i < interfaces.length; ++i ) {
        dos.writeUTF( interfaces[ i ].replace( '/', '.' ) );
      }

      // Field descriptors are written with slashes; constructor and method descriptors below get
      // dots.
      writeMembers( fields, dos, false );

      if( hasStaticInit ) {
        dos.writeUTF( "<clinit>" );
        dos.writeInt( Opcodes.ACC_STATIC );
        dos.writeUTF( "()V" );
      }

      writeMembers( constructors, dos, true );
      writeMembers( methods, dos, true );

      dos.flush();

      long svuid = 0;
      byte[] digest = digest2( bytes.toByteArray() );
      // The first eight digest bytes become the long with byte 0 lowest: bytes 01 02 03 04 05 06
      // 07 08 give 0x0807060504030201.
      for( int i = Math.min( digest.length, 8 ) - 1; i >= 0; i-- ) {
        svuid = ( svuid << 8 ) | ( digest[ i ] & 0xFF );
      }
      return svuid;
    } finally {
      if( dos != null ) dos.close();
    }
  }

  private static byte[] digest2(final byte[] bytes) {
    try {
      // SHA names SHA-1 in the standard providers; a missing algorithm becomes
      // UnsupportedOperationException.
      MessageDigest md = MessageDigest.getInstance( "SHA" );
      return md.digest( bytes );
    } catch ( Exception e ) {
      throw new UnsupportedOperationException( e );
    }
  }

  private static void writeMembers(final Collection members, final DataOutputStream dos, final boolean dot) throws IOException {
    final int len = members.size();
    // Sorts an array copy by SortKey's own ordering and writes each entry's key, index and value.
    SortKey[] sortkeys = (SortKey[])members.toArray( new SortKey[ len ] );
    Arrays.sort( sortkeys );
    for( int i = 0; i < len; ++i ) {
      SortKey sortkey = sortkeys[ i ];
      dos.writeUTF( sortkey.key );
      dos.writeInt( sortkey.index );
      dos.writeUTF( dot ? sortkey.value.replace( '/', '.' ) : sortkey.value );
    }
  }

}
