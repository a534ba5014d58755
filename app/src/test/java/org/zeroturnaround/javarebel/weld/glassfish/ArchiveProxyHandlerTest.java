package org.zeroturnaround.javarebel.weld.glassfish;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelSource;

public class ArchiveProxyHandlerTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  public static class WarArchive {
    public boolean exists(String path) {
      return "WEB-INF/classes".equals(path);
    }
  }

  /** A war entry listed by entries() is found by exists() under the same name. */
  @Test
  public void anEntryListedUnderWebInfClassesExists() throws Exception {
    final File classes = root.newFolder("classes");
    new File(classes, "com").mkdir();
    new File(classes, "com/A.class").createNewFile();
    RebelSource source = (RebelSource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { RebelSource.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return "getDir".equals(method.getName()) ? classes : Boolean.TRUE;
          }
        });
    ArchiveProxyHandler handler = new ArchiveProxyHandler(new WarArchive(), new RebelSource[] { source }, null);

    assertTrue(handler.entries().contains("WEB-INF/classes/com/A.class"));
    assertTrue(handler.existsInRebelSources("WEB-INF/classes/com/A.class"));
  }
}
