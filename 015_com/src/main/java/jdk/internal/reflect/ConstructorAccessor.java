package jdk.internal.reflect;

import com.talnolio.jrebelbase.Instantiator;

import java.lang.reflect.InvocationTargetException;

/**
 * The JDK's constructor accessor as the agent patches it into java.base: every accessor is also an
 * Instantiator, because the rewritten Constructor hands its accessor to
 * Forward.constructorNewInstance and VmAccess.getConstructorAccessor casts it.
 */
public interface ConstructorAccessor extends Instantiator {
  Object newInstance(Object[] args) throws InstantiationException, IllegalArgumentException, InvocationTargetException;
}
