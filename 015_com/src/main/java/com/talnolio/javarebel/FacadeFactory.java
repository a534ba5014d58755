/*
 * Builds, defines and instantiates at runtime a public synthetic class that extends AccessorBase
 * and implements FieldAccessFacade, giving get and set methods for one member of an owner class
 * chosen by index. The member is looked up in the peer class by name and descriptor. When the peer
 * is the owner itself or lacks the member, the methods use helper-based lookup and direct field
 * access; otherwise they call the peer's static accessor methods. For a primitive member the
 * method names carry its one-letter descriptor and use that type, and any other member is handled
 * as Object.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.FieldAccessFacade;
import com.talnolio.jrebelbase.reflection.AccessorBase;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

public class FacadeFactory
  implements FacadeSource
{
  /**
   * Shared across all calls so that each generated facade gets a distinct name suffix.
   */
  private static final AtomicInteger counter = new AtomicInteger();
  
  public static FieldAccessFacade createFacade(Class<?> ownerClass, Class<?> peerClass, int memberIndex)
  {
    Class facadeClass = defineFacadeClass(ownerClass, peerClass, memberIndex);
    try
    {
      // Calls the generated no-argument constructor; any reflective failure is rethrown as
      // IllegalStateException.
      return (FieldAccessFacade)ReflectionHelper.getConstructorAccessible(facadeClass).newInstance(new Object[0]);
    }
    catch (InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException|NoSuchMethodException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  private static Class<?> defineFacadeClass(Class<?> ownerClass, Class<?> peerClass, int memberIndex)
  {
    String baseName = ownerClass.getName().replace('.', '/');
    baseName = NameFilter.normalize(baseName);
    // The counter keeps names unique even for repeated calls with the same owner, e.g. the first
    // facade built for com/x/Foo is the normalized base name plus $$FA$1.
    String facadeName = baseName + "$$FA$" + counter.incrementAndGet();
    String facadeBinaryName = facadeName.replace('/', '.');
    
    byte[] bytes = generateFacadeBytes(facadeName, ownerClass, peerClass, memberIndex);
    
    ClassLoader loader = ownerClass.getClassLoader();
    // On a modular runtime the class is defined through CompanionDefiner.defineInModule, otherwise
    // through plain define, in both cases in the owner's class loader.
    if (RuntimeInfo.isModular()) {
      return CompanionDefiner.defineInModule(loader, facadeBinaryName, bytes);
    }
    return CompanionDefiner.define(loader, facadeBinaryName, bytes);
  }
  
  private static byte[] generateFacadeBytes(String facadeName, Class<?> ownerClass, Class<?> peerClass, int memberIndex)
  {
    ClassContext ownerContext = ClassContext.of(ownerClass);
    CompanionSettings ownerSettings = ownerContext.getSettings();
    ClassContext peerContext = ClassContext.of(peerClass);
    CompanionSettings peerSettings = peerContext.getSettings();
    
    String ownerInternalName = ownerClass.getName().replace('.', '/');
    String peerInternalName = peerClass.getName().replace('.', '/');
    ClassWriter writer = new ClassWriter(1);
    
    // A version 50 class file with access 4097, which is public and synthetic.
    writer.visit(50, 4097, facadeName, null, JavaType.nameOf(AccessorBase.class), new String[] { JavaType.nameOf(FieldAccessFacade.class) });
    
    MethodVisitor init = writer.method(1, "<init>", "()V", null, null);
    init.visitCode();
    MethodGuard.guard(init);
    
    // The constructor only invokes AccessorBase's no-argument constructor on this.
    init.visitVarInsn(25, 0);
    init.visitMethodInsn(183, JavaType.nameOf(AccessorBase.class), "<init>", "()V", false);
    init.visitInsn(177);
    init.visitMaxs(0, 0);
    init.visitEnd();
    
    BaseRemapper ownerRemapper = new BaseRemapper(ownerContext.getInternalName(), ownerContext.getMemberMap());
    BaseRemapper peerRemapper = new BaseRemapper(peerContext.getInternalName(), peerContext.getMemberMap());
    
    // The member comes from the owner's settings by index, while the peer match is null when no
    // method there has the same name and descriptor.
    MethodInfo member = ownerSettings.methodAt(memberIndex);
    
    MethodInfo peerMember = peerSettings.findMethod(member.name(), member.descriptor());
    // E.g. owner and peer being the same class, or the peer lacking the member, both select the
    // delegating pair.
    boolean delegate = (ownerInternalName.equals(peerInternalName)) || (peerMember == null);
    if (delegate)
    {
      emitDelegatingSetter(writer, ownerInternalName, member);
      emitDelegatingGetter(writer, facadeName, ownerInternalName, peerInternalName, member, ownerRemapper);
    }
    else
    {
      emitGetter(writer, peerInternalName, member, ownerRemapper, peerRemapper);
      emitSetter(writer, peerInternalName, member, ownerRemapper, peerRemapper);
    }
    writer.visitEnd();
    return writer.toByteArray();
  }
  
  private static void emitGetter(ClassVisitor builder, String owner, MethodInfo member, BaseRemapper ownerRemapper, BaseRemapper peerRemapper)
  {
    boolean primitive = member.descriptor().length() == 1;
    JavaType valueType = JavaType.fromDescriptor(member.descriptor().length() == 1 ? member.descriptor() : "Ljava/lang/Object;");
    MethodVisitor method = builder.method(1, "get" + (primitive ? member.descriptor() : ""), "(" + ClassNames.OBJECT_DESC + ")" + valueType.descriptor(), null, null);
    method.visitCode();
    MethodGuard.guard(method);
    
    // Loads the target object from slot 1, pushes the peer class constant, runs
    // StackHelper.prepare, then casts the top of the stack to the peer type that the static
    // accessor expects.
    method.visitVarInsn(25, 1);
    method.ldc(JavaType.fromInternalName(owner));
    StackHelper.prepare(method);
    method.visitTypeInsn(192, owner);
    
    String ownerDescriptor = ownerRemapper.remap(member.descriptor());
    
    String peerDescriptor = peerRemapper.remap(member.descriptor());
    
    method.visitMethodInsn(184, owner, InvokeRewriter.accessorName(member.name(), true), "(" + ClassNames.OBJECT_TYPE + ")" + peerDescriptor, false);
    // Only reference members whose descriptor remaps differently for owner and peer get the extra
    // StackHelper.prepare step with the owner's type before returning.
    if ((!primitive) && (!ownerDescriptor.equals(peerDescriptor)))
    {
      method.ldc(JavaType.fromDescriptor(ownerDescriptor));
      StackHelper.prepare(method);
    }
    method.visitInsn(valueType.opcode(172));
    
    method.visitMaxs(0, 0);
    method.visitEnd();
  }
  
  private static void emitDelegatingGetter(ClassVisitor builder, String facadeName, String owner, String peerOwner, MethodInfo member, BaseRemapper remapper)
  {
    boolean primitive = member.descriptor().length() == 1;
    JavaType valueType = JavaType.fromDescriptor(primitive ? member.descriptor() : "Ljava/lang/Object;");
    
    String descriptor = "(" + ClassNames.OBJECT_DESC + ")" + valueType.descriptor();
    MethodVisitor method = builder.method(1, "get" + (primitive ? member.descriptor() : ""), descriptor, null, null);
    method.visitCode();
    MethodGuard.guard(method);
    
    method.visitVarInsn(25, 1);
    method.ldc(JavaType.fromInternalName(owner));
    BytecodeConstants.load(method, member.declaringClass);
    BytecodeConstants.load(method, JavaType.fromDescriptor(remapper.remap(member.descriptor())));
    ValueOps.checkNull(method);
    Label fallback = new Label();
    // DUP keeps a copy of the looked-up value, so one copy is consumed by the null test and the
    // other is either returned or dropped at fallback.
    method.visitInsn(89);
    NullGuard.check(method);
    LabelHelper.jumpIfNull(method, fallback);
    LabelHelper.checkInstance(method, valueType);
    method.visitInsn(valueType.opcode(172));
    method.visitLabel(fallback);
    Object[] frameLocals = FrameUtil.buildFrameArgs(facadeName, false, descriptor);
    // Full frame (-1) with one Object on the stack. Only the null jump reaches the label, in this
    // state.
    method.visitFrame(-1, frameLocals.length, frameLocals, 1, new Object[] { "java/lang/Object" });
    // On null the copy is dropped, and the field is read directly with GETFIELD on the target cast
    // to the owner type.
    method.visitInsn(87);
    method.visitVarInsn(25, 1);
    method.visitTypeInsn(192, owner);
    method.visitFieldInsn(180, owner, member.name(), remapper.remap(member.descriptor()));
    method.visitInsn(valueType.opcode(172));
    
    method.visitMaxs(0, 0);
    method.visitEnd();
  }
  
  private static void emitSetter(ClassVisitor builder, String owner, MethodInfo member, BaseRemapper ownerRemapper, BaseRemapper peerRemapper)
  {
    boolean primitive = member.descriptor().length() == 1;
    JavaType valueType = JavaType.fromDescriptor(member.descriptor().length() == 1 ? member.descriptor() : "Ljava/lang/Object;");
    MethodVisitor method = builder.method(1, "set" + (primitive ? member.descriptor() : ""), "(" + ClassNames.OBJECT_DESC + valueType.descriptor() + ")Z", null, null);
    method.visitCode();
    MethodGuard.guard(method);
    
    method.visitVarInsn(25, 1);
    method.ldc(JavaType.fromInternalName(owner));
    StackHelper.prepare(method);
    method.visitTypeInsn(192, owner);
    
    // The value is argument 2 because slot 0 holds this and slot 1 the target; the load opcode
    // follows the value type.
    method.visitVarInsn(valueType.opcode(21), 2);
    
    String ownerDescriptor = ownerRemapper.remap(member.descriptor());
    String peerDescriptor = peerRemapper.remap(member.descriptor());
    
    if (!primitive)
    {
      if (!ownerDescriptor.equals(peerDescriptor))
      {
        method.ldc(JavaType.fromDescriptor(peerDescriptor));
        StackHelper.prepare(method);
      }
      // Reference values are cast to the peer's remapped type so that they match the static
      // setter's parameter.
      method.visitTypeInsn(192, JavaType.fromDescriptor(peerDescriptor).internalName());
    }
    method.visitMethodInsn(184, owner, InvokeRewriter.accessorName(member.name(), false), "(" + ClassNames.OBJECT_TYPE + peerDescriptor + ")V", false);
    
    // This setter always returns false through ICONST_0 and IRETURN after the accessor call.
    method.visitInsn(3);
    method.visitInsn(172);
    
    method.visitMaxs(0, 0);
    method.visitEnd();
  }
  
  private static void emitDelegatingSetter(ClassVisitor builder, String owner, MethodInfo member)
  {
    boolean primitive = member.descriptor().length() == 1;
    JavaType valueType = JavaType.fromDescriptor(primitive ? member.descriptor() : "Ljava/lang/Object;");
    MethodVisitor method = builder.method(1, "set" + (primitive ? member.descriptor() : ""), "(" + ClassNames.OBJECT_DESC + valueType.descriptor() + ")Z", null, null);
    method.visitCode();
    MethodGuard.guard(method);
    
    method.visitVarInsn(25, 1);
    LabelHelper.typeInsn(method, JavaType.fromInternalName(owner));
    BytecodeConstants.load(method, member.declaringClass);
    // The value is loaded from argument 2 using the member's own descriptor, and IRETURN then
    // returns whatever ValueOps.setField leaves on the stack.
    LabelHelper.loadArgument(method, 2, member.descriptor());
    ValueOps.setField(method);
    method.visitInsn(172);
    
    method.visitMaxs(0, 0);
    method.visitEnd();
  }
}
