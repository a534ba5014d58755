/*
 * Buffers a static initializer's instructions, computes a stack frame for each instruction at
 * visitEnd, and replays them through ClinitTrackingVisitor, which fills fieldInits with the
 * segments that assign static fields. rewriteStaticInit turns those segments into a separate
 * static method, _jr$$iniF, that reruns each needed field initializer on its own. Each one is
 * guarded by a per-field flag and a Throwable handler. FrameAssigningVisitor walks the frames
 * array in step with the instruction list, so the tracker sees each instruction's frame.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.StopWatch;

import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;

// This class both rewrites static initializers and tracks static field assignments.
class StaticInitRewriter extends CodeBlock {
  final ClinitTrackingVisitor clinitVisitor;
  final ArrayList<BufferedClassVisitor> fieldInits = new ArrayList<BufferedClassVisitor>();
  /**
   * One analyzed frame per instruction, in list order, filled by visitEnd before replay.
   */
  Frame<BasicValue> frames[];
  final ClassReloadVisitor classInfo;
  private final String className;
  private final ReInitMode reloadPolicy;

  StaticInitRewriter(ClassReloadVisitor classInfo, int access, String name, String descr) {
    super(Opcodes.ASM9, access, name, descr, null, null);
    this.clinitVisitor = new ClinitTrackingVisitor(this);
    this.className = classInfo.getClassName();
    this.classInfo = classInfo;
    reloadPolicy = classInfo.getCheckMode();
    // Replacing the instruction list makes accept hand each instruction's frame to clinitVisitor.
    this.instructions = new FrameAssigningVisitor(this);
  }

  @Override
  public void visitEnd() {
    super.visitEnd();

    BasicInterpreter interpreter = new BasicInterpreter();
    Analyzer<BasicValue> analyzer = new Analyzer<BasicValue>(interpreter);

    StopWatch stopWatch = PerfTimer.start("clinit#analyze");
    try {
      // Analysis must finish before accept, because the tracking visitor reads frames during
      // replay. A failure is rethrown unchecked.
      frames = analyzer.analyze(className, this);
    } catch (AnalysisException e) {
      throw new IllegalStateException(e);
    } finally {
      stopWatch.stop();
    }

    accept(clinitVisitor);
  }

  // returns true if the static initializer has been rewritten
  boolean rewriteStaticInit(ClassVisitor cv) {
    // Returns false and emits nothing when the policy is ALWAYS, the class has no fields, there is
    // no previous generation, or no segment targets a field the reload group can update.
    if (reloadPolicy == ReInitMode.ALWAYS) return false;

    if (classInfo.getOwnerInfo().getFieldCount() == 0) return false;

    MarkerContext marker = classInfo.getReloadContext();
    if (marker == null) {
      throw new IllegalStateException("reload module should be set");
    }

    MarkerContext prevMarker = marker.getParent();
    if (prevMarker == null) {
      // no previous generation, nothing to update
      return false;
    }

    final ReloadModuleGroup group = classInfo.getReloadRoot();

    // Insertion order keeps the flag indices in the same order as the guarded blocks. A later
    // segment for the same field replaces the earlier value but keeps its position.
    Map<MemberInfo2, BufferedClassVisitor> fieldInitMap = new LinkedHashMap<MemberInfo2, BufferedClassVisitor>();

    for (BufferedClassVisitor init : fieldInits) {
      if (init.getResolvedMember() != null && group.canUpdate(classInfo.getLoaderInfo(), init.getResolvedMember())) {
        fieldInitMap.put(init.getResolvedMember(), init);
      }
    }

    String oldDesc = classInfo.getLoaderInfo().getMethods().findMember("<clinit>","()V").getSignature();

    ClassChange lastClassInfo = group.getClassInfo(prevMarker.mangleName(classInfo.getLoaderInfo().getPackagePath()));

    ResolvedMethod last = (lastClassInfo != null) ? lastClassInfo.getMethods().findMember("<clinit>", "()V") : null;

    // Only logs when the signatures differ; the rewrite proceeds either way.
    if (last != null) {
      if (!oldDesc.equals(last.getSignature())) {
        Logger2.getLogger("Core").info("Static initializer of {} might have changed", classInfo.getClassName());
      }
    }

    if (fieldInitMap.isEmpty()) return false;

    MethodVisitor emitter = JrStaticHookRefs.refStaticInit(cv);
    StaticFieldWriteRewriter assignRewriter = new StaticFieldWriteRewriter(emitter, classInfo);
    HookingMethodVisitor ev = new HookingMethodVisitor(assignRewriter, classInfo);
    CodeEmitter sb = new CodeEmitter(ev, Opcodes.ACC_STATIC, "_jr$$iniF", "()V");

    sb.visitCode();

    // All flags are computed before any initializer runs, so every isStaticFieldInitNeeded check
    // sees the state from before this method's blocks.
    int visitedInitArray = sb.newLocal(TypeDescriptor.getType(boolean[].class));

    // create clinit visited array
    sb.push(fieldInitMap.size());
    sb.newArray(TypeDescriptor.BOOLEAN_TYPE);
    sb.storeLocal(visitedInitArray);

    // fill the array with the static initializer execution flags
    int i = 0;
    for (MemberInfo2 base : fieldInitMap.keySet()) {
      sb.loadLocal(visitedInitArray);
      sb.push(i);
      BytecodeEmitHelper.emitPushClassConstant(sb, classInfo.getClassName());
      BytecodeHelper.pushInt(sb, base.kind);
      StaticFieldEmitter.emitIsStaticFieldInitNeeded(sb);
      sb.visitInsn(Opcodes.BASTORE);
      i++;
    }

    Label finalLabel = null;

    int expectedInit = 0;
    // Each block jumps to finalLabel when its flag is false, and otherwise runs the segment in a
    // Throwable-catching try. The handler reports a failure for the class and field kind. For
    // example, with two fields, flag[0] guards block 0, whose skip and GOTO target the label
    // placed at the start of block 1.
    for (Map.Entry<MemberInfo2, BufferedClassVisitor> entry : fieldInitMap.entrySet()) {
      MemberInfo2 base = entry.getKey();
      BufferedClassVisitor init = entry.getValue();
      // Places the previous block's exit label here, so its skip and GOTO land at the start of
      // this block.
      if (finalLabel != null) {
        sb.visitLabel(finalLabel);
        FrameArgs.emitSameFrame(sb);
      }
      finalLabel = new Label();
      Label ifTry = new Label();
      Label ifCatch = new Label();

      sb.loadLocal(visitedInitArray);
      sb.push(expectedInit);
      sb.visitInsn(Opcodes.BALOAD);
      sb.visitJumpInsn(Opcodes.IFEQ, finalLabel);

      sb.visitTryCatchBlock(ifTry, ifCatch, ifCatch, ClassSetHolder.THROWABLE_NAME);
      sb.visitLabel(ifTry);

      init.accept(sb);

      sb.visitJumpInsn(Opcodes.GOTO, finalLabel);

      sb.visitLabel(ifCatch);
      FrameArgs.emitHandlerFrame(sb, ClassSetHolder.THROWABLE_NAME);

      sb.visitLdcInsn((Object)TypeDescriptor.getObjectType(classInfo.getSourceName()));
      sb.visitLdcInsn(base.kind);
      ClassInitEmitter.emitStaticFieldInitializerFailure(sb);
      expectedInit++;
    }
    // After the loop, finalLabel is the last block's exit and is non-null, since fieldInitMap is
    // not empty.
    sb.visitLabel(finalLabel);
    FrameArgs.emitSameFrame(sb);
    sb.visitInsn(Opcodes.RETURN);
    sb.visitMaxs(0, 0);
    sb.visitEnd();
    return true;
  }
}
