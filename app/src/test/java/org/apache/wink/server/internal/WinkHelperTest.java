package org.apache.wink.server.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.ApplicationPath;

import org.junit.Test;

public class WinkHelperTest {

  @ApplicationPath("rest")
  static class Bare {
  }

  @ApplicationPath("/api/")
  static class Slashed {
  }

  @ApplicationPath("/all/*")
  static class Mapped {
  }

  /** Encodes like a server's UriEncoder would: here it only marks that it ran. */
  public static class Encoder {
    public static String encodePath(String path, boolean strict) {
      return path.replace("rest", "r%65st");
    }
  }

  @Test
  public void theApplicationPathBecomesAServletMapping() throws Exception {
    assertEquals("/rest/*", WinkHelper.getApplicationPathValue(Bare.class, null));
    assertEquals("/api/*", WinkHelper.getApplicationPathValue(Slashed.class, null));
    assertEquals("/all/*", WinkHelper.getApplicationPathValue(Mapped.class, null));
    assertEquals("/r%65st/*", WinkHelper.getApplicationPathValue(Bare.class, Encoder.class));
    assertNull(WinkHelper.getApplicationPathValue(Object.class, null));
  }

  @Test
  public void eachForcedReloadIsANewGenerationOfItsContext() {
    ServletContext context = servletContext();
    ServletContext other = servletContext();
    assertEquals(0, WinkHelper.getReloadGeneration(context));
    WinkHelper.forceReload(context);
    WinkHelper.forceReload(context);
    assertEquals(2, WinkHelper.getReloadGeneration(context));
    assertEquals(0, WinkHelper.getReloadGeneration(other));
  }

  private static ServletContext servletContext() {
    final Map<String, Object> attributes = new HashMap<String, Object>();
    return (ServletContext) Proxy.newProxyInstance(WinkHelperTest.class.getClassLoader(), new Class<?>[] {ServletContext.class},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("getAttribute")) {
              return attributes.get(args[0]);
            }
            if (method.getName().equals("setAttribute")) {
              attributes.put((String) args[0], args[1]);
            }
            return null;
          }
        });
  }
}
