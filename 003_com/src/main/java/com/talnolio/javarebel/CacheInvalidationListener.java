package com.talnolio.javarebel;

import java.util.HashSet;

import org.zeroturnaround.javarebel.ClassEventListener;

class CacheInvalidationListener implements ClassEventListener
{
  public void onClassEvent( int eventType, Class klass )
  {
    // Classes have been reloaded
    // Cleanup the declared method cache.
    MethodCache.globalClassToDeclaredMethodCache.remove( klass );
    MethodCache.globalClassToPublicDeclaredMethodCache.remove( klass );

    // Clean up method cache. Remove all entries from cache where klass is
    // assignable.
    for ( Class reloadedMethodForClass : new HashSet<Class>( MethodCache.globalClassToPublicMethodCache.keySet() ) )
    {
      // Drops klass itself and every cached subclass or implementor, because their public methods
      // may come from klass.
      if ( klass.isAssignableFrom( reloadedMethodForClass ) )
      {
        MethodCache.globalClassToPublicMethodCache.remove( reloadedMethodForClass );
      }
    }
  }

  public int priority()
  {
    // 0x7fffffff is Integer.MAX_VALUE, the largest int priority.
    return 0x7fffffff;
  }
}
