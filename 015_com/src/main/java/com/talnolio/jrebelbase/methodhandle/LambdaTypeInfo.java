/*
 * Pairs the marker interface types and bridge method types parsed from bootstrap arguments,
 * storing both arrays as given.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.TypeDescriptor;

public class LambdaTypeInfo {

  public final TypeDescriptor[] markerTypes;
  public final TypeDescriptor[] bridgeTypes;

  public LambdaTypeInfo(TypeDescriptor[] markerTypes, TypeDescriptor[] bridgeTypes) {
    this.markerTypes = markerTypes;
    this.bridgeTypes = bridgeTypes;
  }
}
