/*
 * Drives class reload notifications. fireReloadListeners logs each changed class, queues it on a
 * per-thread list, then drains that list, reloading each class while a shared guard is locked.
 * drainQueue returns at once while the guard is locked, so classes queued during a reload are
 * picked up by the outer loop, which flushes after each batch and repeats until the queue stays
 * empty. checkAndReload can take a class straight off the queue. Check listeners live in a
 * registry per class loader, and reinitClass reruns a no-argument _jr$$rebel_clinit method on the
 * class's current version.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloadCheckListener;

import com.talnolio.reload.ReinitHandler;
import com.talnolio.reload.ReloadEngine;
import com.talnolio.reload.ReloadSupport;

public class SDKReloaderImpl extends ReloaderBase {
  /**
   * Each thread sees its own list, so classes fired on one thread are drained and reloaded only by
   * that thread.
   */
  private static final ThreadLocal<LinkedList<Class<?>>> pendingClasses = new PendingClassQueue();
  /**
   * Static and shared by all instances; reloadNow holds it locked for the span of one reloadClass
   * call.
   */
  private static final ReloadGuard reloadGuard = new ReloadGuard();

  public SDKReloaderImpl() {
    addClassReloadListener( new ReloadListenerImpl( this ) );
  }

  private static void enqueue( Class<?> clazz ) {
    pendingClasses.get().add( clazz );
  }

  /**
   * The inner loop empties the queue and then flush runs; the outer loop repeats if reloading or
   * flushing queued more classes on this thread. Nested calls made while the guard is locked
   * return at once and leave their classes to this loop.
   */
  private static void drainQueue() {
    if ( reloadGuard.isLocked() )
      return;

    LinkedList<Class<?>> queue = pendingClasses.get();
    while ( !queue.isEmpty() ) {
      Class<?> clazz;
      while ( !queue.isEmpty() ) {
        clazz = queue.removeFirst();
        reloadNow( clazz );
      }
      flush();
    }
  }

  /**
   * unlock is in finally, so an exception from reloadClass cannot leave the guard locked, which
   * would make every later drainQueue return without reloading.
   */
  private static void reloadNow( Class<?> clazz ) {
    reloadGuard.lock();
    try {
      reloadClass( clazz );
    }
    finally {
      reloadGuard.unlock();
    }
  }

  public static void fireReloadListeners( Class<?> clazz ) {
    fireReloadListeners( Collections.<Class<?>> singletonList( clazz ) );
  }

  /**
   * JDK proxies and names containing "$$" are logged at debug and all others at info; for example,
   * a display name Foo$$Enhancer logs at debug. All classes are queued before the single drain at
   * the end.
   */
  public static void fireReloadListeners( Collection<Class<?>> classes ) {
    for ( Class<?> clazz : classes ) {
      String name = ReloadSupport.displayName( clazz );
      if ( !Proxy.isProxyClass( clazz ) ) {
        if ( name.indexOf( "$$" ) == -1 ) {
          ReloadLog.info( "Reloading class '" + name + "'." );
        }
        else {
          ReloadLog.debug( "Reloading class '" + name + "'." );
        }
      }
      else {
        ReloadLog.debug( "Reloading JDK proxy '" + name + "' " + Arrays.asList( clazz.getInterfaces() ) );
      }

      enqueue( clazz );

    }
    drainQueue();
  }

  @Override
  public boolean isReloadableClass( Class<?> clazz ) {
    // A class counts as reloadable when ReloadSupport finds a reloader for it.
    return ReloadSupport.findReloader( clazz ) != null;
  }

  @Override
  protected boolean isBooted() {
    // Boot status is read from the shared RebelState.booted field.
    return RebelState.booted;
  }

  @Override
  public boolean checkAndReload( Class<?> oldc ) {
    // A class still queued on this thread is removed and reloaded directly, so the later drain
    // does not reload it again; otherwise the base class decides.
    if ( pendingClasses.get().remove( oldc ) ) {
      reloadClass( oldc );
      return true;
    }
    return super.checkAndReload( oldc );
  }

  @Override
  public void forceCheck() {
    // The forced check is counted before ReloadEngine checks every class.
    ReloadCounter.inc();
    ReloadEngine.checkAll();
  }

  @Override
  public void triggerClassReload() {
  }

  @Override
  public void addReloadCheckListener( Class<?> target, ReloadCheckListener listener ) {
    // Listeners are stored by class name in the registry for the target's loader; when that loader
    // has no registry, the listener is dropped without notice.
    ReloadCheckRegistry registry = ReloadCheckRegistries.forLoader( target.getClassLoader() );
    if ( registry != null ) {
      registry.register( target.getName(), listener );
    }
  }

  public static void fireCheckListeners( ClassLoader loader, String path ) {
    // The path goes through ClassNames.normalize before the lookup, because the registry holds
    // names that addReloadCheckListener stored from getName().
    String name = ClassNames.normalize( path );
    ReloadCheckRegistry registry = ReloadCheckRegistries.forLoader( loader );
    if ( registry != null ) {
      for ( ReloadCheckListener listener : registry.getListeners( name ) ) {
        listener.beforeCheck( loader, name );
      }
    }
  }

  @Override
  public void addDependencyReloadListener( Class<?> target, Class<?>[] dependencies, ClassEventListener listener ) {
    super.addDependencyReloadListener( target, dependencies, listener );
  }

  @Override
  protected void addDependents( Class<?> target, Set<Class<?>> classes ) {
  }

  @Override
  public void reinitClass( Class<?> oldc ) {
    // Classes matched by ReinitExclusions are skipped without logging.
    if ( ReinitExclusions.find( oldc ) != null ) {
      return;
    }
    // The method is looked up on the current version of the class, not on oldc, so the latest
    // initializer code is what runs.
    Class<?> currentClass = ClassVersions.getCurrentClass( oldc );
    Method clinitMethod;
    try {
      clinitMethod = currentClass.getDeclaredMethod( "_jr$$rebel_clinit" );
      clinitMethod.setAccessible( true );
    }
    catch ( NoSuchMethodException e ) {
      return;
    }
    catch ( Exception e ) {
      LoggerFactory.getInstance().error( "Problem finding method on class '" + oldc.getName() + "'", e );
      return;
    }

    try {
      // A null receiver means the method must be static, because reflection throws
      // NullPointerException for an instance method.
      clinitMethod.invoke( null );
    }
    catch ( InvocationTargetException e ) {
      // Failures thrown by the initializer arrive wrapped, so the cause is unwrapped and echoed;
      // access failures are logged without an echo.
      Throwable cause = e.getCause();
      LoggerFactory.getInstance().errorEcho( "Could not reinitialize class '" + oldc.getName() + "'", cause );
      return;
    }
    catch ( IllegalAccessException e ) {
      LoggerFactory.getInstance().error( "Problem reinitializing class '" + oldc.getName() + "'", e );
      return;
    }
    // Success is echoed for ordinary classes; proxies are logged with their interfaces, and only
    // when the logger's isEnabled returns true.
    if ( !Proxy.isProxyClass( oldc ) ) {
      LoggerFactory.getInstance().echoPrefix( "Reinitialized class '" + oldc.getName() + "'." );
    }
    else if ( LoggerFactory.getInstance().isEnabled() ) {
      LoggerFactory.getInstance().log( "Reinitialized JDK proxy '" + oldc.getName() + "' " + Arrays.asList( oldc.getInterfaces() ) );
    }
  }

  @Override
  public void reinitOnReload( Class<?> target ) {
    // Reinit goes through the handler for the target's class loader, and nothing happens when none
    // is registered.
    ReinitHandler handler = ReloadSupport.getReinitHandler( target.getClassLoader() );
    if ( handler != null ) {
      handler.reinit( target );
    }
  }

  @Override
  public void reinitOnReload( String resourceName ) {
    // Reinit by resource name uses the static ReinitHandler.reinitByName rather than a handler per
    // loader.
    ReinitHandler.reinitByName( resourceName );
  }
}
