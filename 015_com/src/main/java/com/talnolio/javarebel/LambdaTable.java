/*
 * Keeps a class's list of lambda sites and matches them across versions and against runtime calls.
 * mergeLambda reconciles a freshly parsed site with the entry at the same index. registerLambda
 * binds a runtime lambda class to the first unbound matching entry, findLambda looks an entry up
 * by its bound class, and findBestMatch scores every entry against a given one. All name and type
 * comparisons go through one shared class-name mapper, so names that map to the same value count
 * as equal.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadClassNameMapper;

import java.lang.invoke.MethodType;
import java.util.List;

public class LambdaTable {
  private static final RebelLogger LOG = RebelLogger.getInstance("Lambda");
  protected final List<LambdaInfo> lambdas = new ThreadSafeList<LambdaInfo>();

  final ClassDescriptor owner;

  LambdaTable(ClassDescriptor owner) {
    this.owner = owner;
  }

  LambdaTable(final ClassDescriptor owner, final MethodDetailCollector mc) {
    this.owner = owner;
    lambdas.addAll(mc.lambdas);
  }

  /**
   * Slot i must already exist, since the old entry is read with lambdas.get(i).
   */
  public void mergeLambda(int i, String enclosingMethod, String enclosingSignature, int lineNumber, String samMethodName, String invokedTypeDesc, TypeDescriptor samMethodType, HandleDescriptor originalImplMethod, HandleDescriptor implMethod, TypeDescriptor instantiatedMethodType, TypeDescriptor[] markers, TypeDescriptor[] bridges) {

    LambdaInfo info = new LambdaInfo(this, enclosingMethod, enclosingSignature, lineNumber, samMethodName, invokedTypeDesc, samMethodType, originalImplMethod, implMethod, instantiatedMethodType, markers, bridges);
    LambdaInfo ii = lambdas.get(i);

    // Implementation names that both start with lambda$ are accepted even when their endings
    // differ, e.g. lambda$run$0 and lambda$run$1. If anything else fails to match, the list is
    // left unchanged.
    if (ii.enclosingMethod.equals(info.enclosingMethod) && sameTypeName(ii.enclosingMethodDesc, info.enclosingMethodDesc) && ii.samMethodName.equals(info.samMethodName) && sameTypeName(ii.invokedTypeDesc, info.invokedTypeDesc) && matchesDescriptor(ii.invokedType, info.invokedType) && matchesDescriptor(ii.samMethodType, info.samMethodType) && ii.originalImplMethod.getKind() == info.originalImplMethod.getKind() && sameDescriptor(ii.originalImplMethod.getOwner(), info.originalImplMethod.getOwner()) && (ii.originalImplMethod.getName().equals(info.originalImplMethod.getName()) || (info.originalImplMethod.getName().startsWith("lambda$") && ii.originalImplMethod.getName().startsWith("lambda$"))) && matchesDescriptor(ii.instantiatedMethodType, info.instantiatedMethodType)) {
      // Two known but different line numbers mean different sites, so nothing is merged. A -1 on
      // either side means unknown and does not block the merge.
      if (ii.lineNumber != -1 && info.lineNumber != -1 && ii.lineNumber != info.lineNumber) {
        return;
      }
      boolean currentSpecial = ii.isSpecial();
      boolean newSpecial = info.isSpecial();

      // Runtime links from the old entry are carried onto the new one, so a replacement keeps any
      // classes and method already bound.
      if (info.lambdaClass == null)
        info.lambdaClass = ii.lambdaClass;
      if (info.lambdaMethod == null)
        info.lambdaMethod = ii.lambdaMethod;
      if (info.generatedLambdaClass == null)
        info.generatedLambdaClass = ii.generatedLambdaClass;

      // With equal specialness, the new entry wins only when it brings a line number the old one
      // lacked (old -1, new 42). With different specialness, it wins only when the old one is not
      // special, that is, when the new one is. Otherwise the old entry stays and the values
      // carried onto info are dropped.
      if (currentSpecial == newSpecial) {
        if (info.lineNumber != -1 && ii.lineNumber == -1) {
          lambdas.set(i, info);
        }
      } else {
        if (!currentSpecial) {
          lambdas.set(i, info);
        }
      }
    }
  }

  public void registerLambda(Class<?> lambdaClass, Class<?> targetClass, MethodType methodType, String samMethodName, MethodType samMethodType, int kind, Class<?> implDefiningClass, String implMethodName, String implMethodSignature, MethodType instantiatedMethodType, Object args) {
    // Entries already bound through lambdaClass or generatedLambdaClass are skipped. Identical
    // sites in one class therefore bind to successive runtime classes in list order, and each call
    // binds at most one entry.
    for (LambdaInfo i : lambdas) {
      if (i.lambdaClass == null && i.generatedLambdaClass == null && (sameTypeName(i.invokedTypeDesc, methodType.toMethodDescriptorString()) && i.samMethodName.equals(samMethodName) && matchesSignature(i.samMethodType, samMethodType) && i.implMethod.getKind() == kind && matchesClass(TypeDescriptor.fromInternalName(i.implMethod.getOwner()), implDefiningClass) && i.implMethod.getName().equals(implMethodName) && i.implMethod.getDescriptor().equals(implMethodSignature) && matchesSignature(i.instantiatedMethodType, instantiatedMethodType))) {
        i.lambdaClass = lambdaClass;
        return;
      }
    }
    // A miss leaves every entry unchanged; the details are only logged at trace level.
    if( LOG.isTraceEnabled() ) {
      LOG.trace( "Failed finding match for Lambda!!" );

      LOG.trace( "registerLambda: lambdaClass = [" + lambdaClass.getName( ) + "], targetClass = [" + targetClass.getName( ) + "], invokedType = [" + methodType + "], samMethodName = [" + samMethodName + "], samMethodType = [" + samMethodType + "], implKind = [" + kind + "], implDefiningClass = [" + implDefiningClass + "], implMethodName = [" + implMethodName + "], implMethodDesc = [" + implMethodSignature + "], instantiatedMethodType = [" + instantiatedMethodType + "]" );

      LOG.trace( lambdas.toString( ) );
    }
  }

  /**
   * Checks the return type first, then the parameter count, then each parameter in order, and
   * returns false at the first mismatch.
   */
  private static boolean matchesSignature(TypeDescriptor type, MethodType methodType) {
    if (!matchesClass(type.getReturnType(), methodType.returnType())) {
      return false;
    }
    TypeDescriptor[] types = type.getArgumentTypes();
    Class<?>[] args = methodType.parameterArray();
    if (args.length != types.length) {
      return false;
    }
    for (int i = 0; i < args.length; i++) {
      if (!matchesClass(types[i], args[i])) {
        return false;
      }
    }
    return true;
  }

  public LambdaInfo findLambda(Class<?> lambdaClass) {
    for (LambdaInfo i : lambdas) {
      // Compares by identity against either the registered or the generated class; the first entry
      // that matches is returned.
      if (i.lambdaClass == lambdaClass || i.generatedLambdaClass == lambdaClass) {
        return i;
      }
    }
    return null;
  }

  public LambdaInfo findBestMatch(LambdaInfo info) {
    // Starting at zero means entries scoring zero or less, including Integer.MIN_VALUE for a
    // different invoked type, are never chosen, and the result is null if nothing scores above
    // zero. Ties keep the earlier entry.
    int max = 0;
    LambdaInfo result = null;
    for (LambdaInfo i : lambdas) {
      int score = score(i, info);
      if (score > max) {
        max = score;
        result = i;
      }
    }
    return result;
  }

  /**
   * The score is additive. Same enclosing method and line (10 + 70), same functional name (30) and
   * type (30), identical implementation handle (50) and same instantiated type (30) give 220. Two
   * lambda$ handles whose attached field values are equal add another 200. A different invoked
   * type returns Integer.MIN_VALUE at once.
   */
  private static int score(LambdaInfo i1, LambdaInfo i2) {
    if (!sameTypeName(i1.invokedTypeDesc, i2.invokedTypeDesc)) {
      return Integer.MIN_VALUE;
    }
    int score = 0;
    if (i1.enclosingMethod.equals(i2.enclosingMethod) && sameTypeName(i1.enclosingMethodDesc, i2.enclosingMethodDesc)) {
      score += 10;
      if (i1.lineNumber == i2.lineNumber) {
        score += 70;
      }
    }
    if (i1.samMethodName.equals(i2.samMethodName)) {
      score += 30;
    }
    if (sameDescriptorType(i1.samMethodType, i2.samMethodType)) {
      score += 30;
    }
    if ((i1.originalImplMethod.getKind() == i2.originalImplMethod.getKind()) && sameDescriptor(i1.originalImplMethod.getOwner(), i2.originalImplMethod.getOwner()) && i1.originalImplMethod.getName().equals(i2.originalImplMethod.getName()) && sameTypeName(i1.originalImplMethod.getDescriptor(), i2.originalImplMethod.getDescriptor())) {
      score += 50;
    }

    if ((i1.originalImplMethod.getKind() == i2.originalImplMethod.getKind())
            && sameDescriptor(i1.originalImplMethod.getOwner(), i2.originalImplMethod.getOwner())
            && i2.originalImplMethod.getName().startsWith("lambda$")
            && i1.originalImplMethod.getName().startsWith("lambda$")) {
      // Looks up each side's implementation handle in its owner's field table and compares the
      // values attached with FieldInfo.setValue. A missing entry, or a null value on the i2 side,
      // adds nothing.
      FieldInfo f1 = i2.getOwner().getFields().getField( i2.originalImplMethod.getName(), i2.originalImplMethod.getDescriptor() );
      FieldInfo f2 = i1.getOwner().getFields().getField( i1.originalImplMethod.getName(), i1.originalImplMethod.getDescriptor() );
      if( f1 != null && f2 != null ) {
        String v1 = f1.getValue();
        String v2 = f2.getValue();
        if( v1 != null ) {
          if (v1.equals(v2))
            score += 200;
        }
      }
    }
    if (sameDescriptorType(i1.instantiatedMethodType, i2.instantiatedMethodType)) {
      score += 30;
    }

    return score;
  }

  private static boolean matchesClass(TypeDescriptor type, Class<?> clazz) {
    return matchesDescriptor(type, TypeDescriptor.getType(clazz));
  }

  /**
   * Shared by all the comparison helpers below. Each helper maps both sides and compares the
   * results with equals, using a different mapping call for values, types and method descriptors.
   */
  private final static NameRemapper mapper = ReloadClassNameMapper.INSTANCE;

  private static boolean matchesDescriptor(TypeDescriptor d1, TypeDescriptor d2) {
    return mapper.mapValue(d1).equals(mapper.mapValue(d2));
  }

  private static boolean sameDescriptor(String d1, String d2) {
    return mapper.mapType(d1).equals(mapper.mapType(d2));
  }

  private static boolean sameDescriptorType(TypeDescriptor d1, TypeDescriptor d2) {
    return sameTypeName(d1.getDescriptor(), d2.getDescriptor());
  }

  private static boolean sameTypeName(final String name1, final String name2) {
    return mapper.mapMethodDesc(name1).equals(mapper.mapMethodDesc(name2));
  }
}
