package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SuperCtorCallAnalyzerTest {

  class Inner {
    int value;

    Inner(int value) {
      super();
      this.value = value;
    }
  }

  /** Runs the analyzer over Inner's constructor and notes the state of `this` at each call and field store. */
  private static List<String> analyzeConstructor() throws Exception {
    final List<String> seen = new ArrayList<String>();
    final String owner = TypeDescriptor.getInternalName(Inner.class);
    try (InputStream in = Inner.class.getResourceAsStream("SuperCtorCallAnalyzerTest$Inner.class")) {
      new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
          if (!"<init>".equals(name)) {
            return null;
          }
          final SuperCtorCallAnalyzer[] analyzer = new SuperCtorCallAnalyzer[1];
          MethodVisitor recorder = new MethodVisitor(Opcodes.ASM9) {
            @Override
            public void visitFieldInsn(int opcode, String fieldOwner, String fieldName, String fieldDesc) {
              Object receiver = analyzer[0].getCurrentFrame().getLocal(0);
              seen.add(fieldName + (receiver == SuperCtorCallAnalyzer.NULL_VALUE ? " before super"
                  : receiver == SuperCtorCallAnalyzer.THIS_VALUE ? " after super" : " ?"));
            }

            @Override
            public void visitMethodInsn(int opcode, String methodOwner, String methodName, String methodDesc, boolean itf) {
              seen.add(methodOwner + "." + methodName + (analyzer[0].isSuperCtorCall(opcode, methodName, methodDesc) ? " is the super call" : ""));
            }
          };
          analyzer[0] = new SuperCtorCallAnalyzer(recorder, owner, desc);
          return analyzer[0];
        }
      }, 0);
    }
    return seen;
  }

  @Test
  public void findsTheSuperCallAndTheStoresOnEitherSide() throws Exception {
    List<String> seen = analyzeConstructor();
    // javac stores the outer instance before the super call, the field after it.
    assertEquals(3, seen.size());
    assertEquals("this$0 before super", seen.get(0));
    assertEquals("java/lang/Object.<init> is the super call", seen.get(1));
    assertEquals("value after super", seen.get(2));
  }
}
