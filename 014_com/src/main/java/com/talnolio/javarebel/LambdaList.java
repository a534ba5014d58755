/*
 * Collects the lambda entries recorded for one class and ties them to lambda classes created at
 * runtime. registerLambda receives the metafactory arguments of a new lambda and binds its class
 * to the first unbound entry whose recorded parts all agree. findBestMatch scores every entry
 * against a given entry and returns the highest scorer. Comparisons of descriptor strings go
 * through the shared LambdaDescriptorRemapper, which strips versioned markers before testing
 * equality.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodType;
import java.util.List;

public class LambdaList {

  private static final CoreLogger LOG = CoreLogger.getInstance("Lambda");

  /**
   * Appended in recording order; that order decides which entry registerLambda binds when several
   * candidates match equally.
   */
  private final List<LambdaEntry> entries = new ArrayCollection<>();

  final LambdaRegistry registry;

  LambdaList(LambdaRegistry descriptor) {
    this.registry = descriptor;
  }

  public void addEntry(String enclosingMethod, String enclosingMethodDesc,
      int lineNumber, String samMethodName, String invokedTypeDesc,
      TypeDescriptor samMethodType, Handle implMethod,
      TypeDescriptor instantiatedMethodType) {
    LambdaEntry info = new LambdaEntry(this, enclosingMethod, enclosingMethodDesc, lineNumber, samMethodName, invokedTypeDesc, samMethodType, implMethod, instantiatedMethodType);
    this.entries.add(info);
  }

  public void registerLambda(Class<?> lambdaClass,
      Class<?> callerClass, MethodType invokedType, String samMethodName,
      MethodType samMethodType, int implMethodGenericKindTag,
      Class<?> implMethodClass, String implMethodName,
      String implMethodDesc, MethodType instantiatedMethodType, Object o) {
    // Entries that already have a lambda class are skipped, so two identical lambdas in one method
    // are bound one per call, in list order.
    for (LambdaEntry info : entries) {
      if (info.lambdaClass != null) {
        continue;
      }

      // Compared after marker stripping, so a versioned class name in either descriptor still
      // matches its plain form.
      if (!sameErasedName(info.invokedTypeDesc, invokedType.toMethodDescriptorString())) {
        continue;
      }

      if (!info.samMethodName.equals(samMethodName)) {
        continue;
      }

      if (!matchesSignature(info.samMethodType, samMethodType)) {
        continue;
      }

      if (info.implMethod.getTag() != implMethodGenericKindTag) {
        continue;
      }

      // The owner's internal name is turned into an object type and compared with the type of the
      // given Class.
      if (!matchesType(TypeDescriptor.getObjectType(info.implMethod.getOwner()), implMethodClass)) {
        continue;
      }

      if (!info.implMethod.getName().equals(implMethodName)) {
        continue;
      }

      // The implementation descriptor is compared as an exact string, without remapping.
      if (!info.implMethod.getDesc().equals(implMethodDesc)) {
        continue;
      }

      if (!matchesSignature(info.instantiatedMethodType, instantiatedMethodType)) {
        continue;
      }

      info.lambdaClass = lambdaClass;
      return;
    }

    // When nothing matches, no entry changes; the failure appears only in trace output.
    if (LOG.isTraceEnabled()) {
      LOG.trace("Failed finding match for Lambda!!");
      LOG.trace("registerLambda: lambdaClass = [" + lambdaClass.getName() + "], targetClass = [" + callerClass.getName() + "], invokedType = [" + invokedType + "], samMethodName = [" + samMethodName + "], samMethodType = [" + samMethodType + "], implKind = [" + implMethodGenericKindTag + "], implDefiningClass = [" + implMethodClass + "], implMethodName = [" + implMethodName + "], implMethodDesc = [" + implMethodDesc + "], instantiatedMethodType = [" + instantiatedMethodType + "]");
      LOG.trace(entries.toString());
    }
  }

  /**
   * Compares the return type, then the parameter count, then each parameter in order; any
   * difference gives false.
   */
  private static boolean matchesSignature(TypeDescriptor descriptor, MethodType methodType) {
    if (!matchesType(descriptor.getReturnType(), methodType.returnType())) {
      return false;
    }
    TypeDescriptor[] args = descriptor.getArgumentTypes();
    Class<?>[] types = methodType.parameterArray();
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      if (!matchesType(args[i], types[i])) {
        return false;
      }
    }
    return true;
  }

  private static boolean matchesType(TypeDescriptor descriptor, Class<?> cls) {
    // Plain TypeDescriptor equality with no remapping, so a versioned class name does not match
    // its stripped form here.
    return descriptor.equals(TypeDescriptor.getType(cls));
  }

  public LambdaEntry findByClass(Class<?> o) {
    for (LambdaEntry info : entries) {
      // First entry wins, matched by identity on either its lambda class or its target class.
      if (info.lambdaClass == o || info.targetClass == o) {
        return info;
      }
    }
    return null;
  }

  public LambdaEntry findBestMatch(LambdaEntry target) {
    // Starting at 0 and needing a strictly greater score means entries scoring 0 or below never
    // match, so the result may be null; on a tie the earlier entry is kept.
    int maxScore = 0;
    LambdaEntry match = null;
    for (LambdaEntry entry : entries) {
      int score = score(entry, target);
      if (score > maxScore) {
        maxScore = score;
        match = entry;
      }
    }
    return match;
  }

  private static int score(LambdaEntry info, LambdaEntry another) {
    if (!sameErasedName(info.invokedTypeDesc, another.invokedTypeDesc)) {
      // Integer.MIN_VALUE keeps an entry with a different invoked type from ever beating the
      // starting score of 0.
      return Integer.MIN_VALUE;
    }

    // Weights: same enclosing method 10, plus 70 for the same line; same functional method name
    // 30; same functional type 30; same implementation method 50; same instantiated type 30.
    // Example: same method, same line and everything else equal gives 10+70+30+30+50+30 = 220; on
    // a different line it gives 150.
    int score = 0;
    if (info.enclosingMethod.equals(another.enclosingMethod) && sameErasedName(info.enclosingMethodDesc, another.enclosingMethodDesc)) {
      score += 10;
      if (info.lineNumber == another.lineNumber) {
        score += 70;
      }
    }
    if (info.samMethodName.equals(another.samMethodName)) {
      score += 30;
    }
    if (sameErasure(info.samMethodType, another.samMethodType)) {
      score += 30;
    }
    if (info.implMethod.getTag() == another.implMethod.getTag() && sameDescriptor(info.implMethod.getOwner(), another.implMethod.getOwner()) && info.implMethod.getName().equals(another.implMethod.getName()) && sameErasedName(info.implMethod.getDesc(), another.implMethod.getDesc())) {
      score += 50;
    }

    // For lambda$ implementation methods of the same kind and owner, each side is looked up in its
    // own registry's MethodInfos. A shared non-null replacement adds 200, which outweighs a line
    // match of 70.
    if (info.implMethod.getTag() == another.implMethod.getTag() && sameDescriptor(info.implMethod.getOwner(), another.implMethod.getOwner()) && another.implMethod.getName().startsWith("lambda$") && info.implMethod.getName().startsWith("lambda$")) {
      ChangeListener2 newImplMethod = another.getRegistry().getClassInfo2().findMethod(another.implMethod.getName(), another.implMethod.getDesc());
      ChangeListener2 itsImplMethod = info.getRegistry().getClassInfo2().findMethod(info.implMethod.getName(), info.implMethod.getDesc());

      if (newImplMethod != null && itsImplMethod != null) {
        // both synthetic implementation methods carry the same recorded replacement
        String newReplacement = newImplMethod.getReplacement();
        String itsReplacement = itsImplMethod.getReplacement();
        if ((newReplacement != null) && newReplacement.equals(itsReplacement)) {
          score += 200;
        }
      }
    }
    if (sameErasure(info.instantiatedMethodType, another.instantiatedMethodType)) {
      score += 30;
    }

    return score;
  }

  /**
   * Maps whole strings with map, whereas sameErasedName uses mapMethodDesc on descriptors.
   */
  static boolean sameDescriptor(String o1, String o2) {
    return remapper.map(o1).equals(remapper.map(o2));
  }

  static boolean sameTypeDescriptor(TypeDescriptor o1, TypeDescriptor o2) {
    return remapper.map(o1.getInternalName()).equals(remapper.map(o2.getInternalName()));
  }

  static boolean sameErasure(TypeDescriptor o1, TypeDescriptor o2) {
    return sameErasedName(o1.getDescriptor(), o2.getDescriptor());
  }

  static boolean sameErasedName(String name1, String name2) {
    return remapper.mapMethodDesc(name1).equals(remapper.mapMethodDesc(name2));
  }

  /**
   * One shared instance; its map only calls ReloadRegistry.stripMarker.
   */
  static final LambdaDescriptorRemapper remapper = new LambdaDescriptorRemapper();
}
