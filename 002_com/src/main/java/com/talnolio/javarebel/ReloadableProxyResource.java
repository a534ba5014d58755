/*
 * A proxy bytecode resource that holds its loader and interfaces weakly. After requestRefresh, the
 * next getBytes compares each interface with its current version and, if any differ, regenerates
 * the bytes through a generator class on the boot class path. It then points the references at the
 * current versions. Without a pending refresh the stored bytes are returned.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.talnolio.jrebelbase.facade.VersionFacade;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.util.BytecodeResource;
import org.zeroturnaround.javarebel.util.RefreshableResource;

/**
 * Keeps what is needed to regenerate the proxy class bytecode when its interfaces change.
 */
public class ReloadableProxyResource extends BytecodeResource implements RefreshableResource {

  private final WeakReference<ClassLoader> loaderRef;
  private final ArrayList<WeakReference<Class<?>>> interfaceRefs;
  private final String proxyName;
  private boolean refreshRequested = false;

  public ReloadableProxyResource(ClassLoader loader, String proxyName, byte[] bytecode, Class<?>[] interfaces) {
    // A proxy named $Proxy12 gets the path /JdkProxy/$Proxy12.
    super("/JdkProxy/" + proxyName, bytecode);

    this.loaderRef = new WeakReference<ClassLoader>(loader);
    this.proxyName = proxyName;
    this.interfaceRefs = new ArrayList<WeakReference<Class<?>>>();

    for (Class<?> clazz : interfaces) {
      interfaceRefs.add(new WeakReference<Class<?>>(clazz));
    }
  }

  @Override
  public void requestRefresh() {
    this.refreshRequested = true;
  }

  @Override
  public byte[] getBytes() {
    // The flag is cleared in finally, so each refresh request leads to at most one regeneration
    // attempt, even one that fails.
    if (refreshRequested) {
      StopWatch sw = ReloadableProxies.LOG.createStopWatch("JdkProxy#Bytes");
      try {

        List<Class<?>> interfaces = new ArrayList<Class<?>>(interfaceRefs.size());
        boolean changed = false;

        for (WeakReference<Class<?>> iface : interfaceRefs) {
          Class<?> iclazz = (Class) iface.get();
          Class<?> ilatest = VersionFacade.getCurrentClass(iclazz);

          // The stored bytes are returned unchanged, and the finally block still clears the
          // request.
          if (!ilatest.isInterface()) { // an interface has been turned into a class
            ReloadableProxies.LOG.info("Skip regenerating proxy class '{}' as one of its interfaces ({}) is now a class", proxyName, iclazz.getName());
            return super.getBytes();
          }

          // The list keeps the latest interface versions, which the proxy is regenerated from.
          interfaces.add(ilatest);

          // Identity comparison: with two interfaces where only the second was reloaded, changed
          // becomes true and both current versions go to the generator.
          if (iclazz != ilatest) {
            changed = true;
            ReloadableProxies.LOG.info("Will regenerate proxy '{}' because '{}' is now '{}'", proxyName, iclazz.getName(), ilatest.getName());
          }
        }

        // If any of the interfaces have changed, regenerate proxy class and update our interface references.

        if (changed) {
          ReloadableProxies.LOG.info("Regenerating proxy class '{}'", proxyName);

          ClassLoader loader = loaderRef.get();

          // 17 = public final. The generator companion sits in java.lang.reflect on the boot class
          // path, so it is reached reflectively.
          Class<?> generator = Class.forName("java.lang.reflect.JrProxyGeneratorCompanion", true, null);
          byte[] bytes = (byte[]) ReflectionUtil.invokeStaticByArgs(generator, "generateProxyClass", loader, proxyName, interfaces.toArray(new Class<?>[0]), 17);

          if (bytes == null) {
            ReloadableProxies.LOG.warn("Regenerating proxy class got no bytes for '{}'", proxyName);
          }

          if (!Arrays.equals(super.getBytes(), bytes)) {
            super.setBytes(bytes);
          }

          // References advance only after generation succeeds, so if it throws, the next refresh
          // sees the same change again.
          for (int i = 0; i < interfaceRefs.size(); i++) {
            Class iclazz = interfaceRefs.get(i).get();
            Class ilatest = VersionFacade.getCurrentClass(iclazz);

            if (iclazz != ilatest) {
              interfaceRefs.set(i, new WeakReference<Class<?>>(ilatest));
            }
          }
        }
      } catch (Exception e) {
        ReloadableProxies.LOG.errorEcho("Could not regenerate proxy class '{}'", proxyName, e);
      } catch (Error e) {
        ReloadableProxies.LOG.errorEcho("Could not regenerate proxy class '{}'", proxyName, e);
        throw e;
      } finally {
        refreshRequested = false;
        sw.stop();
      }
    }

    return super.getBytes();
  }
}
