package com.talnolio.javarebel;

/**
 * Threads can call startLoading and stopLoading to indicate that they are
 * loading a class; the calls nest per thread. isLoading tells whether the
 * current thread is inside such a call.
 */
public class LoadingState {

  private static ThreadLocal<Integer> loadingDepth = new ThreadLocal<Integer>();

  public static boolean isLoading() {
    // Depth is never stored as zero: stopLoading stores null instead, so null means not loading.
    return loadingDepth.get() != null;
  }

  public static void startLoading() {
    Integer value = loadingDepth.get();
    if( value == null ) {
      value = new Integer( 1 );
    }
    else {
      value = new Integer( value.intValue() + 1 );
    }
    loadingDepth.set( value );
  }

  public static void stopLoading() {
    Integer value = loadingDepth.get();
    if( value == null ) {
      // A stopLoading without a matching startLoading is ignored, so depth never goes negative.
      return;
    }
    value = new Integer( value.intValue() - 1 );
    if( value.intValue() == 0 ) {
      value = null;
    }
    loadingDepth.set( value );
  }

}
