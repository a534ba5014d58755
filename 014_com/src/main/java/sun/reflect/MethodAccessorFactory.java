/*
 * Builds a method accessor for the named method by passing its declaring class, parameter types,
 * return type and modifiers to a fresh MethodAccessorGenerator.
 */
package sun.reflect;

public class MethodAccessorFactory {

    public static MethodAccessor newMethodAccessor(String targetName,Class<?> declaringClass,
                                             Class<?>[] parameterTypes,Class<?> returnType,int modifiers) {
        // Each call creates its own generator, so no generator state is shared between accessors.
        MethodAccessorGenerator methodAccessorGenerator = new MethodAccessorGenerator();
        MethodAccessor methodAccessor = methodAccessorGenerator.generateMethod(declaringClass,
            targetName, parameterTypes, returnType, new Class[0], modifiers);
        return methodAccessor;
    }

}
