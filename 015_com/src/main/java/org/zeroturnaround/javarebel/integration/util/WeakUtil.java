package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.ClassBytecodeProcessorWrapper;

/**
 * Weak wrappers for listeners and processors, so that registering them does not keep them (and
 * their class loaders) reachable, and weakly keyed collections.
 * A wrapper whose target has been collected unregisters itself.
 */
public class WeakUtil {

  /**
   * A wrapper that can unregister itself from where it was registered.
   */
  public interface RemovableListener {
    /**
     * Returns nothing, so callers cannot tell whether anything was removed.
     */
    void remove();
  }

  /**
   * Weak reference to the target of a {@link RemovableListener}. Once the target is collected,
   * a daemon thread calls {@link RemovableListener#remove()} on the wrapper, so it is unregistered
   * even when no event reaches it any more.
   */
  public static class WeakListenerReference<T> extends WeakReference<T> {
    private static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    static {
      Thread cleaner = new Thread(new Cleaner(), "WeakListenerReference-cleaner");
      // Daemon, so this thread never keeps the JVM running.
      cleaner.setDaemon(true);
      // Null keeps any class loader from staying reachable through it.
      cleaner.setContextClassLoader(null);
      cleaner.start();
    }

    private final RemovableListener listener;

    public WeakListenerReference(RemovableListener listener, T target) {
      super(target, queue);
      this.listener = listener;
    }

    private static class Cleaner implements Runnable {
      public void run() {
        while (true) {
          try {
            ((WeakListenerReference<?>) queue.remove()).listener.remove();
          }
          catch (InterruptedException e) {
            return;
          }
          catch (Throwable e) {
            // a failing remove must not stop the cleaning of the others
          }
        }
      }
    }
  }

  public static ClassEventListener weak(ClassEventListener listener) {
    return weakCEL(listener);
  }

  public static RequestListener weak(RequestListener listener) {
    return new WeakRequestListenerAdapter(listener);
  }

  public static FileEventListener weak(FileEventListener listener) {
    return new WeakFileEventListenerAdapter(listener);
  }

  public static ClassBytecodeProcessor weak(ClassBytecodeProcessor processor) {
    return weakCBP(processor);
  }

  public static ClassLoaderDestructionListener weak(ClassLoaderDestructionListener listener) {
    return weakCDL(listener);
  }

  public static ClassEventListener weakCEL(ClassEventListener listener) {
    return new WeakUtil$WeakClassEventListenerAdapter(listener);
  }

  public static ClassBytecodeProcessor weakCBP(ClassBytecodeProcessor processor) {
    return new WeakClassBytecodeProcessorAdapter(processor);
  }

  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    return new WeakClassLoaderDestructionListenerAdapter(listener);
  }

  /**
   * A set whose elements are held weakly and compared with equals().
   */
  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  public static <T> Set<T> createWeakHashSet(Collection<? extends T> elements) {
    Set<T> result = createWeakHashSet();
    result.addAll(elements);
    return result;
  }

  /**
   * A set whose elements are held weakly and compared by identity (==).
   */
  public static <T> Set<T> createWeakIdentityHashSet() {
    return Collections.newSetFromMap(new WeakIdentityHashMap<T, Boolean>());
  }

  /**
   * A view of the given list that drops the cleared references whenever one is added.
   */
  public static <T> List<WeakReference<T>> createWeakReferenceList(List<WeakReference<T>> list) {
    return new WeakReferenceList<T>(list);
  }

  private static class WeakReferenceList<T> extends AbstractList<WeakReference<T>> {
    private final List<WeakReference<T>> list;

    WeakReferenceList(List<WeakReference<T>> list) {
      this.list = list;
    }

    public WeakReference<T> get(int index) {
      return list.get(index);
    }

    public int size() {
      return list.size();
    }

    public WeakReference<T> set(int index, WeakReference<T> element) {
      return list.set(index, element);
    }

    public void add(int index, WeakReference<T> element) {
      list.removeIf(ref -> ref.get() == null);
      list.add(Math.min(index, list.size()), element);
    }

    public boolean add(WeakReference<T> element) {
      list.removeIf(ref -> ref.get() == null);
      return list.add(element);
    }

    public WeakReference<T> remove(int index) {
      return list.remove(index);
    }

    public boolean remove(Object o) {
      return list.remove(o);
    }

    public Iterator<WeakReference<T>> iterator() {
      return list.iterator();
    }
  }

  private static class WeakRequestListenerAdapter implements RequestListener, RemovableListener {
    private final WeakReference<RequestListener> listenerRef;
    private final int priority;
    private final String identity;

    WeakRequestListenerAdapter(RequestListener listener) {
      this.listenerRef = new WeakListenerReference<RequestListener>(this, listener);
      this.priority = listener.priority();
      this.identity = "weak[" + MiscUtil.dumpToString(listener) + "]";
    }

    public boolean rawRequest(Object request, Object response, Object chain) throws Exception {
      RequestListener delegate = listenerRef.get();
      if (delegate == null) {
        remove();
        return false;
      }
      return delegate.rawRequest(request, response, chain);
    }

    public void beforeRequest() throws Exception {
      RequestListener delegate = listenerRef.get();
      if (delegate == null) {
        remove();
        return;
      }
      delegate.beforeRequest();
    }

    public void requestFinally() throws Exception {
      RequestListener delegate = listenerRef.get();
      if (delegate == null) {
        remove();
        return;
      }
      delegate.requestFinally();
    }

    public int priority() {
      return priority;
    }

    public String toString() {
      return identity;
    }

    public void remove() {
      RequestIntegrationFactory.getInstance().removeRequestListener(this);
    }
  }

  private static class WeakFileEventListenerAdapter implements FileEventListener, RemovableListener {
    private final WeakReference<FileEventListener> listenerRef;
    private final boolean recursive;
    private final String identity;

    WeakFileEventListenerAdapter(FileEventListener listener) {
      this.listenerRef = new WeakListenerReference<FileEventListener>(this, listener);
      this.recursive = listener.isRecursive();
      this.identity = "weak[" + MiscUtil.dumpToString(listener) + "]";
    }

    private FileEventListener getDelegate() {
      FileEventListener delegate = listenerRef.get();
      if (delegate == null) {
        remove();
      }
      return delegate;
    }

    public boolean isRecursive() {
      return recursive;
    }

    public void onFileAdd(File file) {
      FileEventListener delegate = getDelegate();
      if (delegate != null) {
        delegate.onFileAdd(file);
      }
    }

    public void onFileRemove(File file) {
      FileEventListener delegate = getDelegate();
      if (delegate != null) {
        delegate.onFileRemove(file);
      }
    }

    public void onFileChange(File file) {
      FileEventListener delegate = getDelegate();
      if (delegate != null) {
        delegate.onFileChange(file);
      }
    }

    public void onFileDirty(File file) {
      FileEventListener delegate = getDelegate();
      if (delegate != null) {
        delegate.onFileDirty(file);
      }
    }

    public void onFailure() {
      FileEventListener delegate = getDelegate();
      if (delegate != null) {
        delegate.onFailure();
      }
    }

    public String toString() {
      return identity;
    }

    public void remove() {
      ResourceIntegrationFactory.getInstance().removeFileListener(this);
    }
  }

  private static class WeakClassBytecodeProcessorAdapter
      implements ClassBytecodeProcessor, ClassBytecodeProcessorWrapper, RemovableListener {
    private final WeakReference<ClassBytecodeProcessor> processorRef;
    private final int priority;
    private final String identity;

    WeakClassBytecodeProcessorAdapter(ClassBytecodeProcessor processor) {
      this.processorRef = new WeakListenerReference<ClassBytecodeProcessor>(this, processor);
      this.priority = processor.priority();
      this.identity = "weak[" + MiscUtil.dumpToString(processor) + "]";
    }

    public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
      ClassBytecodeProcessor delegate = processorRef.get();
      // A collected processor lets the class pass unchanged.
      if (delegate == null) {
        remove();
        return bytecode;
      }
      return delegate.process(loader, className, bytecode);
    }

    public int priority() {
      return priority;
    }

    public ClassBytecodeProcessor getDelegate() {
      return processorRef.get();
    }

    public String toString() {
      return identity;
    }

    public void remove() {
      IntegrationFactory.getInstance().removeIntegrationProcessor(this);
    }
  }

  private static class WeakClassLoaderDestructionListenerAdapter
      implements ClassLoaderDestructionListener, RemovableListener {
    private final WeakReference<ClassLoaderDestructionListener> listenerRef;
    private final String identity;

    WeakClassLoaderDestructionListenerAdapter(ClassLoaderDestructionListener listener) {
      this.listenerRef = new WeakListenerReference<ClassLoaderDestructionListener>(this, listener);
      this.identity = "weak[" + MiscUtil.dumpToString(listener) + "]";
    }

    public void onDestroy(ClassLoader loader) {
      ClassLoaderDestructionListener delegate = listenerRef.get();
      if (delegate == null) {
        remove();
        return;
      }
      delegate.onDestroy(loader);
    }

    public String toString() {
      return identity;
    }

    public void remove() {
      IntegrationFactory.getInstance().removeClassLoaderDestructionListener(this);
    }
  }
}
