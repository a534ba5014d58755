/*
 * Wraps the reflective accessor for Proxy's defineClass0 so that each call's class bytes go
 * through d.beforeDefineClass before the class is defined, and d.afterDefineClass sees the
 * resulting class. wrap installs the wrapper only after VmBooted.booted is set.
 */
package sun.reflect;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.d;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProxyDefineClassMethodAccessor extends ForwardMAImpl {

    private final MethodAccessor delegate;

    private ProxyDefineClassMethodAccessor(MethodAccessor delegate) {
        this.delegate = delegate;
    }

    public static MethodAccessor wrap(Method method, MethodAccessor methodAccessor) {
        if (VmBooted.booted && method != null && isProxyDefineClass0(method)) {
            return new ProxyDefineClassMethodAccessor(methodAccessor);
        }
        return methodAccessor;
    }

    @Override
    public Object invoke(Object obj, Object[] args) throws InvocationTargetException {
        // args: loader, name, bytes, offset, length
        ClassLoader loader = (ClassLoader) args[0];
        String name = (String) args[1];
        byte[] b = (byte[]) args[2];
        // Unboxing throws NullPointerException if the offset or length argument is null.
        int off = (Integer) args[3];
        int len = (Integer) args[4];
        Class<?> clazz = null;
        try {
            Object result = d.beforeDefineClass(name, b, off, len, loader);
            // A Class result skips the delegate entirely; any other result is cast to byte[] and
            // treated as the class bytes to define.
            if (result instanceof Class) {
                clazz = (Class<?>) result;
            }
            else {
                byte[] out = (byte[]) result;
                // The whole array is passed to the delegate, so the offset resets to 0 and the
                // length becomes out.length.
                clazz = (Class<?>) delegate.invoke(obj, new Object[] {loader, name, out, 0, out.length});
            }
        }
        finally {
            // Runs on both paths, but only when a class was obtained; if an exception was thrown,
            // clazz stays null and this step is skipped.
            if (clazz != null) {
                d.afterDefineClass(clazz, loader, name);
            }
        }
        return clazz;
    }

    /**
     * Matches only by method name and declaring class name, so any defineClass0 overload declared
     * on Proxy qualifies.
     */
    private static boolean isProxyDefineClass0(Method method) {
        return method.getName().equals("defineClass0")
                && "java.lang.reflect.Proxy".equals(method.getDeclaringClass().getName());
    }
}
