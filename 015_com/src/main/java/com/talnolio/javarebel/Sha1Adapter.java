/*
 * Extends SerialVersionUIDAdder with two changes. It computes the SHA-1 digest through the bundled
 * BouncyCastle provider. When adding the serial id, it writes both _jr$$SID and serialVersionUID
 * with the same value, but only if the class did not already declare _jr$$SID.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.MessageDigest;

class Sha1Adapter extends SerialVersionUIDAdder {

  private static final BouncyCastleProvider provider = ProviderHolder.getProvider();
  private boolean serialIdSeen = false;

  public Sha1Adapter(ClassVisitor cv) {
    super(327680, cv);
  }

  @Override
  protected byte[] sha1(byte[] bytecode) {
    try {

      // Any failure, including a missing algorithm, becomes an UnsupportedOperationException that
      // carries only the original exception's text.
      return MessageDigest.getInstance("SHA-1", provider).digest(bytecode);
    }
    catch (Exception e) {
      throw new UnsupportedOperationException(e.toString());
    }

  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    // Only fields visited before addSVUID affect the flag.
    if (name.equals(KnownNames.SERIAL_ID_FIELD)) { // _jr$$SID
      this.serialIdSeen = true;
    }

    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  protected void addSVUID(long sid) {
    // If _jr$$SID was already seen, neither field is added. Each new field is closed with visitEnd
    // only when the next visitor returned one.
    if (!serialIdSeen) {
      FieldVisitor sidFieldVisitor = super.visitField(4121, KnownNames.SERIAL_ID_FIELD, "J", null, Long.valueOf(sid));
      if (sidFieldVisitor != null) {
        sidFieldVisitor.visitEnd();
      }

      FieldVisitor gSidFieldVisitor = super.visitField(4121, "serialVersionUID", "J", null, Long.valueOf(sid));
      if (gSidFieldVisitor != null) {
        gSidFieldVisitor.visitEnd();
      }

    }
  }
}
