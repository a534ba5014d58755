package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * <p>An utility collection for integration plugins that need to bind their
 * {@link ClassBytecodeProcessor}'s and {@link ClassEventListener}'s to specific
 * {@link ClassLoader}'s, but also need to associate some classloader-specific resources with them.
 * Helps to avoid memory leaks, but still track the lifespan of the listeners and bound objects.</p>
 */
public class ClassLoaderLocalUtil {

  /**
   * Values are weak references, so an attachment survives only while something else holds it
   * strongly, such as the adapters created by bind, which keep it in a final field.
   */
  private static final Map<ClassLoader, WeakReference<ClassLoaderLocalUtil$LoaderAttachment>> attachments
    = Collections.synchronizedMap(new WeakIdentityHashMap<ClassLoader, WeakReference<ClassLoaderLocalUtil$LoaderAttachment>>(1));

  static final Set<ClassLoaderLocalUtil$LoaderAttachment> failedAttachements
    = Collections.synchronizedSet(new HashSet<ClassLoaderLocalUtil$LoaderAttachment>(1));

  /**
   * Binds the passed processor to the classloader it was loaded from.
   */
  public static ClassBytecodeProcessor bind(ClassBytecodeProcessor cbp) {
    return bind(cbp, cbp.getClass().getClassLoader());
  }

  /**
   * Binds the passed processor to the classloader explicitly passed.
   */
  public static ClassBytecodeProcessor bind(ClassBytecodeProcessor cbp, ClassLoader loader) {
    ClassLoaderLocalUtil$LoaderAttachment la = getAttachment(loader);
    ClassLoaderLocalUtil$DestructibleClassBytecodeProcessorAdapter result = new ClassLoaderLocalUtil$DestructibleClassBytecodeProcessorAdapter(cbp, la);
    // The attachment holds the adapter strongly until onDestroy clears its items.
    la.addReference(result);
    return result;
  }

  /**
   * Binds the passed listener to the classloader it was loaded from.
   */
  public static ClassEventListener bind(ClassEventListener cel) {
    return bind(cel, cel.getClass().getClassLoader());
  }

  /**
   * Binds the passed listener to the classloader explicitly passed.
   */
  public static ClassEventListener bind(ClassEventListener cel, ClassLoader loader) {
    ClassLoaderLocalUtil$LoaderAttachment la = getAttachment(loader);
    ClassLoaderLocalUtil$DestructibleClassEventListenerAdapter result = new ClassLoaderLocalUtil$DestructibleClassEventListenerAdapter(cel, la);
    la.addReference(result);
    return result;
  }

  private static ClassLoaderLocalUtil$LoaderAttachment getAttachment(ClassLoader cl) {
    ClassLoaderLocalUtil$LoaderAttachment result;
    // Lookup and creation share the map's lock, so concurrent binds to one loader get a single
    // attachment and register it with the IntegrationFactory only once.
    synchronized(attachments) {
      WeakReference<ClassLoaderLocalUtil$LoaderAttachment> wra = attachments.get(cl);
      ClassLoaderLocalUtil$LoaderAttachment la = (wra == null) ? null : wra.get();
      // A cleared weak reference is treated like a missing entry: a fresh attachment is created
      // and bound again.
      if (la == null) {
        la = new ClassLoaderLocalUtil$LoaderAttachment();
        //bind the attachment to the loader and also listen for the loader's destruction
        IntegrationFactory.getInstance().bindToClassLoader(cl, la);
        IntegrationFactory.getInstance().addClassLoaderDestructionListener(cl, WeakUtil.weak(la));
        attachments.put(cl, new WeakReference<ClassLoaderLocalUtil$LoaderAttachment>(la));
      }
      result = la;
    }
    return result;
  }

}
