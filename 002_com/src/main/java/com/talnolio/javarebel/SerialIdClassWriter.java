package com.talnolio.javarebel;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * Writes the computed serial version UID into the class as {@code _jr$$SID} and {@code serialVersionUID}
 * fields, unless a {@code _jr$$SID} field is already present.
 */
public class SerialIdClassWriter extends ClassWriterBase {

  /**
   * Set in visitField and read by computeSerialUid and writeSerialUid, so fields must be visited
   * before either runs.
   */
  private boolean sidPresent = false;
  
  public SerialIdClassWriter(ClassVisitor cw) {
    super(589824, cw);
  }

  @Override
  protected byte[] digest(byte[] data) {
    try {
      // Any failure, including a missing SHA-1 provider, is rethrown unchecked with only its
      // message text.
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      return md.digest(data);
    } catch (Exception e) {
      throw new UnsupportedOperationException(e.toString());
    }
  }

  @Override
  public ClassVisitor visitField(int access, String name, String desc, String signature, Object value) {
    if (name.equals(ClassSetHolder.SID_FIELD)) {
      // note, no check for static & long
      sidPresent = true;
    }
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  protected long computeSerialUid() throws IOException {
    // With _jr$$SID already present no hash is computed; 0 is returned and writeSerialUid writes
    // nothing.
    if (sidPresent) {
      return 0L;
    }
    return super.computeSerialUid();
  }

  @Override
  protected void writeSerialUid(long value) {
    if (!sidPresent) {
      // public final static long _jr$$SID = .....;
      int flags = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC;
      // Both fields get the same value and flags. A null visitor means the field is dropped
      // downstream, so visitEnd is skipped.
      ClassVisitor fv = super.visitField(flags, ClassSetHolder.SID_FIELD, "J", null, value);
      if (fv != null) {
        fv.visitEnd();
      }
      
      // public final static long serialVersionUID = .....;
      fv = super.visitField(flags, "serialVersionUID", "J", null, value);
      if (fv != null) {
        fv.visitEnd();
      }
    }
  }

}
