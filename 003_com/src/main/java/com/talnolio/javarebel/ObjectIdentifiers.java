/*
 * Shared ObjectIdentifier constants built from dotted OID strings. As interface fields they are
 * implicitly public static final, created once when the interface is initialized, and usable
 * unqualified by implementing classes.
 */
package com.talnolio.javarebel;

public interface ObjectIdentifiers
{

    ObjectIdentifier oidSecAlg2 = new ObjectIdentifier("1.3.14.3.2.2");
    ObjectIdentifier oidSecAlg3 = new ObjectIdentifier("1.3.14.3.2.3");
    ObjectIdentifier oidSecAlg4 = new ObjectIdentifier("1.3.14.3.2.4");
    ObjectIdentifier oidSecAlg7 = new ObjectIdentifier("1.3.14.3.2.7");
    ObjectIdentifier oidSecAlg26 = new ObjectIdentifier("1.3.14.3.2.26");
    ObjectIdentifier oidSecAlg27 = new ObjectIdentifier("1.3.14.3.2.27");
    ObjectIdentifier oidSecAlg29 = new ObjectIdentifier("1.3.14.3.2.29");
    ObjectIdentifier oidSecAlgExt1 = new ObjectIdentifier("1.3.14.7.2.1.1");
}
