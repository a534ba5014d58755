/*
 * Parses raw class bytes into a ClassDescriptor2 that summarises a class's structure. It also
 * supplies the helpers that the signature visitors use: anonymous-name normalisation and an MD5
 * hex digest computed with a bundled BouncyCastle provider.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ClassBytesHelper {
  public static ClassDescriptor2 parseClass(byte[] b, String className, VersionRemapper classPath, boolean eagerLoading) {
    ClassFileReader reader = new ClassFileReader(b);
    
    SignatureCollector collector = new SignatureCollector(null, classPath, null);
    reader.accept(collector, 4);

    String superName = collector.getSuperName();
    // For a class extending Object, the first declared interface, when there is one, stands in as
    // the super name.
    if (KnownNames.OBJECT_INTERNAL.equals(superName)) {
      String[] ifaces = collector.getInterfaces();
      if (ifaces.length > 0) {
        superName = ifaces[0];
      }
    }

    // The MD5 structure hash fills the name slot, and the internal class name fills both
    // originalName and signature. The enclosing-method text becomes the outer name, and
    // constructor descriptors fill interfaces.
    ClassDescriptor2 cd = new ClassDescriptor2(collector.getSignature(), superName, collector.getName());
    cd.setOuterName(collector.getFieldSignature());
    cd.setInterfaces(collector.getNames());
    cd.setInnerClassNames(collector.getInnerClassNames());
    cd.setSignature(collector.getName());
    
    return cd;
  }

  static String normalizeAnonymousNames(String s) {
    // Every '$' followed by digits becomes '#X', so a/B$12$C becomes a/B#X$C and renumbered
    // anonymous classes produce the same text.
    return s.replaceAll("\\$\\d+", "#X");
  }

  private static final BouncyCastleProvider provider = ProviderHolder.getProvider();

  static String md5Hex(StringBuilder buf) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5", provider);
      // getBytes uses the platform default charset.
      md.update(buf.toString().getBytes());
      return FileUtil4.toHex(md.digest());
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
