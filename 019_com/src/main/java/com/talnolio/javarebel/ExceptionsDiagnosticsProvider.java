/*
 * Exposes the tracker's exception listing under the id "exceptions", passing that id and the
 * caller's extended id straight to buildExceptionsInfo.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;

class ExceptionsDiagnosticsProvider implements DiagnosticsInfoProvider {

  final ExceptionTracker exceptionTracker;

  ExceptionsDiagnosticsProvider(ExceptionTracker exceptionTracker) {
    this.exceptionTracker = exceptionTracker;
  }

  @Override
  public String getId() {
    return "exceptions";
  }

  @Override
  public DiagnosticsInfo getDiagnosticsInfo(String[] extendedId) {
    return this.exceptionTracker.buildExceptionsInfo(getId(), extendedId);
  }

}
