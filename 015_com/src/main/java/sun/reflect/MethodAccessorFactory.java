/*
 * Builds a method accessor from a class, method name, parameter and return types and modifiers by
 * handing them to a new MethodAccessorGenerator, and returns its result as a plain Object.
 */
package sun.reflect;

public class MethodAccessorFactory {
    /**
     * 负责生成 MethodAccessor实现类的字节码，最后转换成 MethodAccessor实现类并返回
     */
    public static Object newMethodAccessor(String name,
                                           Class<?> clz,
                                           Class<?>[] paramTypes,
                                           Class<?> returnType,
                                           int modifiers) {
        MethodAccessorGenerator mag = new MethodAccessorGenerator();
        // The generator takes the class before the name, the reverse of this method's own
        // parameter order, and gets an empty class array in the fifth position.
        return mag.generateMethod(
                clz,
                name,
                paramTypes,
                returnType,
                new Class[]{},
                //访问修饰符，如果是public，这里是1
                modifiers);
    }
}
