/*
 * Analyzes a constructor with SuperCtorInterpreter and SuperCtorFrame, starting with local 0
 * marked NULL_VALUE so the receiver is tracked until its constructor call.
 */
package com.talnolio.javarebel;

class SuperCtorFrameAnalyzer extends Analyzer<BasicValue> {


  SuperCtorFrameAnalyzer() {
    super(new SuperCtorInterpreter());
  }

  @Override
  protected void onMethodStart(String owner, CodeBlock cb) throws AnalysisException {
    getFrames()[0].setLocal(0, SuperCtorCallAnalyzer.NULL_VALUE);
  }

  @Override
  protected Frame<BasicValue> newFrame(int size, int nLocals) {
    return new SuperCtorFrame(size, nLocals);
  }

  @Override
  protected Frame<BasicValue> newFrame(Frame<? extends BasicValue> src) {
    return new SuperCtorFrame(src);
  }
}
