package com.talnolio.jrebelbase.facade;

/**
 * Reads and writes one field of an object through its generated accessor methods
 * (FieldAccessorFactory builds one implementing class per field). The suffix is the field's
 * primitive descriptor letter; the plain get/set serve reference fields. A setter returns whether
 * the value was written.
 */
public interface MethodAccessor2 {

  Object get(Object target);

  boolean getZ(Object target);

  byte getB(Object target);

  char getC(Object target);

  short getS(Object target);

  int getI(Object target);

  long getJ(Object target);

  float getF(Object target);

  double getD(Object target);

  boolean set(Object target, Object value);

  boolean setZ(Object target, boolean value);

  boolean setB(Object target, byte value);

  boolean setC(Object target, char value);

  boolean setS(Object target, short value);

  boolean setI(Object target, int value);

  boolean setJ(Object target, long value);

  boolean setF(Object target, float value);

  boolean setD(Object target, double value);
}
