package com.talnolio.javarebel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource;

import com.talnolio.jrebelbase.VmBooted;

/**
 * The end of the agent's start registers the system class loader as ClassLoaderInitializer does: a
 * loader whose class path holds a rebel.xml then takes its classes from the directory the rebel.xml
 * names. Registration waits for the booted VM.
 */
public class SystemLoaderRegistrationTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void loaderIsRegisteredOnceBootedAndReadsItsRebelXml() throws Exception {
    File classes = root.newFolder("build", "classes");
    File jar = root.newFolder("app");
    Files.write(new File(jar, "rebel.xml").toPath(), ("<application><classpath><dir name=\"" + classes.getPath()
        + "\"/></classpath></application>").getBytes(StandardCharsets.UTF_8));
    URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);

    boolean booted = VmBooted.booted, ready = VmBooted.ready;
    VmBooted.ready = true;
    try {
      VmBooted.booted = false;
      register(loader);
      assertNull(ClassLoaderRegistry.getRuntime(loader));
      VmBooted.booted = true;
      register(loader);
    } finally {
      VmBooted.booted = booted;
      VmBooted.ready = ready;
    }
    ClassLoaderRegistration registration = ClassLoaderRegistry.getRuntime(loader);
    assertNotNull(registration);
    // the rebel.xml found on the loader's class path gives it the directory as its class source
    assertTrue(registration.getResourceRegistry().hasReloadableClasses());
  }

  /** On a thread of its own, as the start runs outside any nested activity of other tests. */
  private static void register(final ClassLoader loader) throws InterruptedException {
    Thread thread = new Thread(() -> ClassLoaderRegistry.register(loader, new FindResourceClassResourceSource(loader)));
    thread.start();
    thread.join();
  }
}
