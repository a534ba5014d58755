/*
 * Rewrites a lambda class as it is read: the superclass becomes the versioned base, constructors
 * call that base, and every instance method gets hooking. Classes read with a MarkerContext also
 * get their single-abstract-method implementation relocated and, in visitEnd, synthetic members,
 * including a constructor taking the base plus each final instance field. The adapter is also the
 * HookContext for the hooking visitors, sharing its class name, type cache and member bookkeeping.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

import com.talnolio.jrebelbase.facade.LambdaSupport;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.NameMapper;

public class LambdaClassAdapter extends DelegatingClassVisitor implements HookContext {

  private static final Logger LOG = LoggerFactory.getLogger("Lambda");

  String className;
  /**
   * True when no MarkerContext was given, in which case relocator is null and is never
   * dereferenced, and no relocation or synthetic members are added.
   */
  private final boolean systemClass;
  private final ClassLoader loader;

  private final ClassRemapper relocator;
  private final Set<String> seenLambdas = new HashSet<String>();
  private int lambdaCounter;
  private final TypeCache helper;
  /**
   * Final instance fields in visit order; that order fixes both the synthetic constructor's
   * parameters and its copy loop.
   */
  private final List<Map.Entry<String, String>> finalFields = new ArrayList<Map.Entry<String, String>>();

  public LambdaClassAdapter(ClassVisitor visitor, Class<?> cls, MarkerContext context) {
    super(visitor);
    systemClass = context == null;
    loader = cls.getClassLoader();
    helper = new TypeCache(loader, false, false);
    relocator = context != null ? new ClassRemapper(cls.getName().replace('.', '/'), context.getLoader()) : null;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String supername, String[] interfaces) {
    className = name;
    // The declared superclass is discarded whatever it was.
    super.visit(version, access, name, signature, ClassSetHolder.VERSIONED_BASE_NAME, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("<init>")) {
      mv = new ConstructorSuperRedirector(this, mv);
    } else if (!Modifier.isStatic(access)) {
      if (!systemClass) {
        // The descriptor passes through NameMapper and then the class remapper. differ records
        // whether the result no longer equals the declared one, which makes
        // LambdaRelocationAdapter insert casts.
        String mapped = NameMapper.instance.mapMethodDesc(desc);
        String nearDesc = relocator.mapMethodDesc(mapped);
        boolean differ = !nearDesc.equals(desc);
        LambdaInfo info = LambdaSupport.getCurrentLambdaInfo();
        if (info == null) {
          LOG.warn("Could not find current lambda info for non-system class lambda. Is it a direct LambdaMetafactory call by the user?", new Throwable());
        } else {
          mv = wrapLambda(name, desc, nearDesc, differ, mv, info);
        }
      }
      // Applied last, so the hooking visitor sees each instruction before any relocation wrapper
      // beneath it, for system and non-system classes alike.
      mv = new HookingMethodVisitor(mv, this);
    }
    return mv;
  }

  private MethodVisitor wrapLambda(String name, String desc, String mappedDesc, boolean differ, MethodVisitor mv, LambdaInfo info) {
    // Only a method whose name and exact descriptor match the lambda info's SAM is relocated.
    if (name.equals(info.samMethodName) && desc.equals(info.samMethodType.getDescriptor())) {
      mv = new LambdaRelocationAdapter(this, mv, desc, differ, mappedDesc);
    }
    return mv;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    if (Modifier.isFinal(access) && !Modifier.isStatic(access)) {
      finalFields.add(new AbstractMap.SimpleEntry<String, String>(name, desc));
    }
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public void visitEnd() {
    if (!systemClass) {
      // add a synthetic _jr$iLam method that returns true
      MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "_jr$iLam", "()Z", null, null);
      mv.visitCode();
      BytecodeEmitHelper.emitReturnTrue(mv);
      mv.visitMaxs(1, 1);
      mv.visitEnd();

      // the update check method also returns true
      mv = JrHookRefs.refUpdateCheck(delegate);
      mv.visitCode();
      BytecodeEmitHelper.emitReturnTrue(mv);
      mv.visitMaxs(1, 1);
      mv.visitEnd();

      registerLambdaClass();

      // add a synthetic constructor that also takes the values of the final fields
      mv = getClassPath().visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "<init>", buildCtorDescriptor(), null, null);
      mv.visitCode();
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      // Slot 1 holds the base-typed first parameter, handed on to the base constructor.
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, ClassSetHolder.VERSIONED_BASE_NAME, "<init>", ClassSetHolder.VERSIONED_BASE_CTOR_DESC, false);

      // copy the final fields
      int slot = 2;
      for (int i = 0; i < finalFields.size(); i++) {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        Map.Entry<String, String> entry = finalFields.get(i);
        TypeDescriptor type = TypeDescriptor.getType(entry.getValue());
        mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot);
        mv.visitFieldInsn(Opcodes.PUTFIELD, className, entry.getKey(), entry.getValue());
        slot += type.getSize();
      }

      mv.visitInsn(Opcodes.RETURN);
      mv.visitMaxs(2, 2);
      mv.visitEnd();
    }
    super.visitEnd();
  }

  /**
   * Valid only once every field has been visited, which holds because visitEnd is called after all
   * fields.
   */
  private String buildCtorDescriptor() {
    StringBuilder desc = new StringBuilder(20);
    desc.append('(');
    desc.append(ClassSetHolder.VERSIONED_BASE_DESC);
    for (Map.Entry<String, String> entry : finalFields) {
      desc.append(entry.getValue());
    }
    desc.append(")V");
    return desc.toString();
  }

  private void registerLambdaClass() {
    ClassReloadGenerator.emitShrField(delegate, className);
  }

  ///////////////////////// HookContext

  @Override
  public String getClassName() {
    return className;
  }

  @Override
  public boolean isCached() {
    return false;
  }

  @Override
  public ClassLoader getClassLoader() {
    return loader;
  }

  @Override
  public boolean isInterfaceType() {
    return false;
  }

  // Java 7 class file version
  @Override
  public int getClassVersion() {
    // Reporting Java 7 makes MethodHandleInvoker load method types with ldc instead of caching
    // them in generated static fields.
    return Opcodes.V1_7;
  }

  @Override
  public ClassVisitor getClassPath() {
    return delegate;
  }

  @Override
  public boolean matchesMember(String name, String desc) {
    // Set.add is true only for the first sight of a name and descriptor pair, so each helper
    // member is generated once per class.
    return seenLambdas.add(name + desc);
  }

  @Override
  public int getFlags() {
    // Returns 0, then 1, then 2, one new value per call, usable as a unique name suffix.
    return lambdaCounter++;
  }

  @Override
  public TypeCache getClassFilter() {
    return helper;
  }

}
