/*
 * Callback that receives the field, method and exception-type references found in visited
 * bytecode.
 */
package com.talnolio.javarebel;

public interface CallRecordingListener {

  void onFieldReference(MemberReference field);

  void onMethodReference(MemberReference method);

  void onExceptionType(String type);

}
