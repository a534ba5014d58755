/*
 * Declares NIST algorithm object identifiers as interface constants, which are implicitly public,
 * static and final and are built once when the interface is initialised. Hash algorithms sit under
 * arc 2.16.840.1.101.3.4.2, AES modes under 2.16.840.1.101.3.4.1 and DSA with SHA-2 signatures
 * under 2.16.840.1.101.3.4.3.
 */
package com.talnolio.javarebel;

public interface NistObjectIdentifiers
{
    //
    // NIST object identifiers
    //
    //  iso/itu(2) joint-assign(16) us(840) organization(1) gov(101) csor(3)
    //  nistAlgorithm(4) hashAlgs(2)
    //
    ObjectIdentifier     sha256 = new ObjectIdentifier("2.16.840.1.101.3.4.2.1");
    ObjectIdentifier     sha384 = new ObjectIdentifier("2.16.840.1.101.3.4.2.2");
    ObjectIdentifier     sha512 = new ObjectIdentifier("2.16.840.1.101.3.4.2.3");
    ObjectIdentifier     sha224 = new ObjectIdentifier("2.16.840.1.101.3.4.2.4");

    /**
     * AES identifiers come in groups of five per key size, ECB, CBC, OFB, CFB and WRAP, with the
     * last arc starting at 1 for 128-bit, 21 for 192-bit and 41 for 256-bit keys.
     */
    ObjectIdentifier     aes128ECB = new ObjectIdentifier("2.16.840.1.101.3.4.1.1");
    ObjectIdentifier     aes128CBC = new ObjectIdentifier("2.16.840.1.101.3.4.1.2");
    ObjectIdentifier     aes128OFB = new ObjectIdentifier("2.16.840.1.101.3.4.1.3");
    ObjectIdentifier     aes128CFB = new ObjectIdentifier("2.16.840.1.101.3.4.1.4");
    ObjectIdentifier     aes128WRAP = new ObjectIdentifier("2.16.840.1.101.3.4.1.5");
    ObjectIdentifier     aes192ECB = new ObjectIdentifier("2.16.840.1.101.3.4.1.21");
    ObjectIdentifier     aes192CBC = new ObjectIdentifier("2.16.840.1.101.3.4.1.22");
    ObjectIdentifier     aes192OFB = new ObjectIdentifier("2.16.840.1.101.3.4.1.23");
    ObjectIdentifier     aes192CFB = new ObjectIdentifier("2.16.840.1.101.3.4.1.24");
    ObjectIdentifier     aes192WRAP = new ObjectIdentifier("2.16.840.1.101.3.4.1.25");
    ObjectIdentifier     aes256ECB = new ObjectIdentifier("2.16.840.1.101.3.4.1.41");
    ObjectIdentifier     aes256CBC = new ObjectIdentifier("2.16.840.1.101.3.4.1.42");
    ObjectIdentifier     aes256OFB = new ObjectIdentifier("2.16.840.1.101.3.4.1.43");
    ObjectIdentifier     aes256CFB = new ObjectIdentifier("2.16.840.1.101.3.4.1.44");
    ObjectIdentifier     aes256WRAP = new ObjectIdentifier("2.16.840.1.101.3.4.1.45");
    
    //
    // signatures
    //
    ObjectIdentifier     dsaWithSha2 = new ObjectIdentifier("2.16.840.1.101.3.4.3");
    /**
     * These concatenate dsaWithSha2 as a string, so they are correct only if
     * ObjectIdentifier.toString returns the dotted form, giving the parent arc followed by .1 and
     * so on; dsaWithSha2 must stay declared above them because interface constants initialise in
     * textual order.
     */
    ObjectIdentifier     dsaWithSha224 = new ObjectIdentifier(dsaWithSha2 + ".1");
    ObjectIdentifier     dsaWithSha256 = new ObjectIdentifier(dsaWithSha2 + ".2");
    ObjectIdentifier     dsaWithSha384 = new ObjectIdentifier(dsaWithSha2 + ".3");
    ObjectIdentifier     dsaWithSha512 = new ObjectIdentifier(dsaWithSha2 + ".4");
}
