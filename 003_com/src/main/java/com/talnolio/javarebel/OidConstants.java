/*
 * Collects ObjectIdentifier constants in an interface, so implementors and importers can refer to
 * them by name; each is created once when the interface initializes. Some are written as literal
 * dotted strings; others are built by appending a suffix to an earlier constant, which ties them
 * to that constant's string form.
 */
package com.talnolio.javarebel;

public interface OidConstants {

  public static final ObjectIdentifier OID_1_3_36_3_2_1 = new ObjectIdentifier("1.3.36.3.2.1");
  public static final ObjectIdentifier OID_1_3_36_3_2_2 = new ObjectIdentifier("1.3.36.3.2.2");
  public static final ObjectIdentifier OID_1_3_36_3_2_3 = new ObjectIdentifier("1.3.36.3.2.3");

  public static final ObjectIdentifier OID_1_3_36_3_3_1_2 = new ObjectIdentifier("1.3.36.3.3.1.2");
  public static final ObjectIdentifier OID_1_3_36_3_3_1_3 = new ObjectIdentifier("1.3.36.3.3.1.3");
  public static final ObjectIdentifier OID_1_3_36_3_3_1_4 = new ObjectIdentifier("1.3.36.3.3.1.4");

  public static final ObjectIdentifier OID_1_3_36_3_3_2 = new ObjectIdentifier("1.3.36.3.3.2");

  /**
   * String concatenation calls the parent's toString, so these initializers assume it yields the
   * dotted value that the constant's name spells. The parent must be declared above, since a
   * forward reference here would not compile.
   */
  public static final ObjectIdentifier OID_1_3_36_3_3_2_1 = new ObjectIdentifier(OID_1_3_36_3_3_2 + ".1");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_2 = new ObjectIdentifier(OID_1_3_36_3_3_2 + ".2");

  public static final ObjectIdentifier OID_1_3_36_3_3_2_8 = new ObjectIdentifier("1.3.36.3.3.2.8");
  /**
   * Derivation is chained: 2_8_1 is built from 2_8, and 2_8_1_1 from 2_8_1, so changing a parent's
   * text shifts every descendant below it.
   */
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1 = new ObjectIdentifier(OID_1_3_36_3_3_2_8 + ".1");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1 + ".1");

  /**
   * The fourteen constants from here down share parent OID_1_3_36_3_3_2_8_1_1 and differ only in
   * the appended number, .1 through .14.
   */
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_1 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".1");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_2 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".2");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_3 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".3");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_4 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".4");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_5 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".5");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_6 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".6");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_7 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".7");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_8 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".8");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_9 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".9");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_10 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".10");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_11 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".11");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_12 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".12");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_13 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".13");
  public static final ObjectIdentifier OID_1_3_36_3_3_2_8_1_1_14 = new ObjectIdentifier(OID_1_3_36_3_3_2_8_1_1 + ".14");
}
