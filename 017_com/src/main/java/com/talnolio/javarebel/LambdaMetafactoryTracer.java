/*
 * Forwards every instruction unchanged. For each invokedynamic bootstrapped by
 * LambdaMetafactory.metafactory with its standard six-argument descriptor, it also records a
 * LambdaDescriptor in the given builder. Any other bootstrap, altMetafactory included, is
 * forwarded without a record.
 */
package com.talnolio.javarebel;

public class LambdaMetafactoryTracer extends MethodAdapter implements Opcodes {

    private final ClassDescriptorBuilder recorder;

    public LambdaMetafactoryTracer(MethodVisitor v, ClassDescriptorBuilder recorder) {
        super(v);
        this.recorder = recorder;
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object[] bsmArgs) {
        if ("java/lang/invoke/LambdaMetafactory".equals(bsm.getOwner())
                && "metafactory".equals(bsm.getName())
                && "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;"
                .equals(bsm.getDesc())) {
            // For metafactory, bsmArgs[0] is the erased interface method type and bsmArgs[1] is
            // the implementation handle. The return type of desc is the functional interface being
            // produced.
            Handle handle = (Handle) bsmArgs[1];
            LambdaDescriptor attribute = new LambdaDescriptor(TypeDescriptor.getReturnType(desc).getInternalName(), name, bsmArgs[0].toString(),
                    handle.getOwner(), handle.getName(), handle.getDesc());
            recorder.addAttribute(attribute);
        }

        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

}
