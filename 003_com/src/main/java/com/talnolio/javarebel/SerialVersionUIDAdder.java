/*
 * Class visitor adapter that passes events on to the next visitor while recording the class name,
 * access flags, interfaces, fields and non-private methods. At visitEnd it adds a synthetic static
 * final long serialVersionUID if the class declared none. The value follows the default
 * serialVersionUID scheme of Java serialization: the recorded members are written in sorted order
 * to a data stream, the stream is hashed with SHA, and the first eight hash bytes are folded into
 * a long. visit must come first, because it starts collecting and records the name that the later
 * steps use.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Computes the SerialVersionUID for a class and adds the field
 * when the class does not declare one.
 */
public class SerialVersionUIDAdder extends ClassAdapter {
  
  /** Collect the fields and members */
  protected boolean collecting, hasSvuid;

  /** The class access flags, name and interfaces */
  protected int access;
  /**
   * Internal slash-separated name; it is converted to dots when hashed.
   */
  protected String name;
  protected String[] interfaces;

  /** Collection of field signatures */
  protected Collection fieldEntries = new ArrayList();

  /** Does the class have a static constructor? */
  protected boolean hasClinit;
  
  /** The constructors and methods of the class. */
  protected Collection constructors = new ArrayList();
  protected Collection methods = new ArrayList();
  
  /** Constructor - creates an instance that uses the given visitor
   * as visitor for the stream of events.
   *
   * @param cv the client <code>ClassVisitor</code>.
   */
  public SerialVersionUIDAdder(final ClassVisitor cv) {
    super(cv);
  }

  public void visit(final int version, final int access,
      final String name, final String signature, final String superName,
      final String[] interfaces) {
    this.collecting = true;
    if (this.collecting) {
      this.name = name;
      this.access = access;
      this.interfaces = interfaces;
    }
    super.visit(version, access, name, signature, superName, interfaces);
  }

  public MethodVisitor visitMethod(final int access, final String name,
      final String desc, final String signature, final String[] exceptions) {
    if (this.collecting) {
      if ("<clinit>".equals(name)) {
        this.hasClinit = true;
      }
      // Keeps only the modifier bits that take part in the hash; other flags, such as synthetic,
      // are dropped.
      int modifiers = access & (Opcodes.ACC_PUBLIC |
          Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED |
          Opcodes.ACC_STATIC | Opcodes.ACC_FINAL |
          Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_NATIVE |
          Opcodes.ACC_ABSTRACT | Opcodes.ACC_STRICT);
      // Private methods are left out. Constructors and other methods go into separate lists, and
      // the static initializer is recorded only through hasClinit.
      if (((access & Opcodes.ACC_PRIVATE) == 0)) {
        if ("<init>".equals(name)) {
          this.constructors.add(new MemberKey(name, modifiers, desc));
        } else if (!"<clinit>".equals(name)) {
          this.methods.add(new MemberKey(name, modifiers, desc));
        }
      }
    }
    return this.cv.visitMethod(access, name, desc, signature, exceptions);
  }

  public FieldVisitor visitField(final int access, final String name,
      final String desc, final String signature,
      final Object value) {
    if (this.collecting) {
      // A declared serialVersionUID stops all further collecting, so visitEnd adds nothing.
      if ("serialVersionUID".equals(name)) {
        this.collecting = false;
        this.hasSvuid = true;
      }
      int modifiers = access & (Opcodes.ACC_PUBLIC |
          Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED |
          Opcodes.ACC_STATIC | Opcodes.ACC_FINAL |
          Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT);
      // A field is kept when it is not private, or when it is private but neither static nor
      // transient.
      if (((access & Opcodes.ACC_PRIVATE) == 0)
          || ((access & (Opcodes.ACC_STATIC | Opcodes.ACC_TRANSIENT)) == 0)) {
        this.fieldEntries.add(new MemberKey(name, modifiers, desc));
      }
    }
    return super.visitField(access, name, desc, signature, value);
  }
  
  public void visitInnerClass(final String name, final String outerName,
      final String innerName, final int access) {
    // When the inner-class entry describes this class itself, its inner access flags replace the
    // class flags used in the hash; e.g. name a/B$C with outer a/B and inner C gives a length of 5
    // = 3 + 1 + 1 and a '$' at index 3.
    if (outerName != null && innerName != null && this.name != null) {
      int nl = this.name.length();
      int il = innerName.length();
      int ol = outerName.length();
      if ((nl == ol + 1 + il) &&
          (this.name.startsWith(outerName) &&
          this.name.endsWith(innerName)) &&
          (this.name.charAt(ol) == '$')) {
        this.access = access;
      }
    }
    super.visitInnerClass(name, outerName, innerName, access);
  }
  
  public void visitEnd() {
    // The field goes straight to the next visitor as a synthetic static final long; any failure
    // while computing it becomes a RuntimeException naming the class.
    if (this.collecting && !this.hasSvuid) {
      try {
        this.cv.visitField(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_FINAL |
            Opcodes.ACC_STATIC,
            "serialVersionUID",
            "J",
            null,
            new Long(computeSvuid()));
      } catch (final Throwable t) {
        throw new RuntimeException("Error while computing SVUID for " +
            this.name, t);
      }
    }
    super.visitEnd();
  }
  
  /**
   * Compute the SVUID.
   * @return a value.
   * @throws IOException if an error occurs.
   */
  protected long computeSvuid() throws IOException {
    DataOutputStream dos = null;
    long svuid = 0;

    try {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
      dos.writeUTF(this.name.replace('/', '.'));
      int access = this.access;
      // For interfaces, the abstract bit is set when non-private methods were collected and
      // cleared otherwise, before the flags are masked to public, final, interface and abstract.
      if ((access & Opcodes.ACC_INTERFACE) != 0) {
        access = (this.methods.size() > 0)
            ? (access | Opcodes.ACC_ABSTRACT)
                : (access & ~Opcodes.ACC_ABSTRACT);
      }
      dos.writeInt(access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL |
          Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT));
      // Interfaces are sorted in place so that declaration order does not change the hash.
      Arrays.sort(this.interfaces);
      for (int i = 0; i < this.interfaces.length; i++) {
        dos.writeUTF(this.interfaces[i].replace('/', '.'));
      }
      writeMembers(this.fieldEntries, dos, false);
      // The static initializer is written as a fixed entry between the fields and the
      // constructors.
      if (this.hasClinit) {
        dos.writeUTF("<clinit>");
        dos.writeInt(Opcodes.ACC_STATIC);
        dos.writeUTF("()V");
      }
      writeMembers(this.constructors, dos, true);
      writeMembers(this.methods, dos, true);
      dos.flush();

      byte[] hash = this.digest2(bos.toByteArray());
      // Reads the first eight digest bytes from last to first, so byte 0 ends up in the low byte:
      // a digest starting 01 02 03 04 05 06 07 08 gives 0x0807060504030201.
      for (int i = Math.min(hash.length, 8) - 1; i >= 0; i--) {
        svuid = (svuid << 8) | (hash[i] & 0xFF);
      }
    } finally {
      if (dos != null) {
        dos.close();
      }
    }

    return svuid;
  }

  /**
   * Compute the digest (sha).
   * @param data a array of bytes containign the data to digest.
   * @return the digest.
   */
  protected byte[] digest2(final byte[] data) {
    try {
      return MessageDigest.getInstance("SHA").digest(data);
    } catch (final Exception ex) {
      throw new UnsupportedOperationException(ex.toString());
    }
  }

  /**
   * Sorts the members by MemberKey's ordering and writes name, index and descriptor for each. With
   * clazz true the descriptor's slashes become dots, as is done for constructors and methods but
   * not for fields.
   */
  private static void writeMembers(final Collection col, final DataOutput out,
      final boolean clazz) throws IOException {
    int size = col.size();
    MemberKey[] mk = (MemberKey[]) col.toArray(new MemberKey[size]);
    Arrays.sort(mk);
    for (int i = 0; i < size; i++) {
      out.writeUTF(mk[i].name);
      out.writeInt(mk[i].index);
      out.writeUTF(clazz ? mk[i].descriptor.replace('/', '.') : mk[i].descriptor);
    }
  }
}
