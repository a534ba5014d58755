package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.TypeDesc;

/**
 * Marker and bridge types of a lambda bootstrap. The arrays are stored as given and may be shared
 * empty arrays.
 */
public class LambdaTypeInfo {

  public final TypeDesc[] markerTypes;
  public final TypeDesc[] bridgeTypes;

  public LambdaTypeInfo(TypeDesc[] markerTypes, TypeDesc[] bridgeTypes) {
    this.markerTypes = markerTypes;
    this.bridgeTypes = bridgeTypes;
  }
}
