/*
 * Analyzes a method's frames through the inherited analyzer, then retypes the locals of the first
 * frame from the method descriptor. A non-static method's owner type is put in front of the
 * argument types, to match the receiver in slot zero.
 */
package com.talnolio.javarebel;

import java.util.List;

final class ParamTypeFixer extends Analyzer<AnalyzedValue> {

  public ParamTypeFixer(ValueInterpreter<AnalyzedValue> compiler) {
    super(compiler);
  }

  @Override
  // assigns the declared parameter types to the locals of the first frame
  public Frame<AnalyzedValue>[] analyze(String owner, CodeBlock buf) throws AnalysisException {
    Frame<AnalyzedValue>[] values = super.analyze(owner, buf);

    if (values[0] != null) {
      List<TypeDescriptor> types = new CopiedList<>(CollectionUtil.toList(TypeDescriptor.getArgumentTypes(buf.desc)));
      if (!AccessFlags.isStatic(buf.access)) {
        types.add(0, TypeDescriptor.getObjectType(owner));
      }

      // Caps the loop at both the number of declared types and the number of local slots, so
      // neither list is read past its end.
      int max = Math.min(types.size(), values[0].getLocals());

      int index = 0;
      for (int i = 0; i < max; i++) {
        AnalyzedValue val = values[0].getLocal(index);
        // Slot index and type index move apart for wide values: with static (JD)V, local 0 has
        // size 2, so the double is read from slot 2 while i is 1.
        index += val.getType().getSize();
        if (val instanceof RetypableValue) {
          ((RetypableValue) val).setType(types.get(i));
        }
      }
    }
    return values;
  }
}
