/*
 * Returns null for every proxy class request, whatever its arguments.
 */
package java.lang.reflect;

public class JrProxyGeneratorCompanion {
  public static byte[] generateProxyClass(ClassLoader loader, String proxyName, Class<?>[] interfaces, int flags) {
    return null;
  }
}
