package com.talnolio.javarebel;

/**
 * Both hooks do nothing by default. onHeader fires for every banner, onStart only for remote ones.
 */
public class BannerListener {
  
  /**
   * Subscribers should override this
   */
  public void onHeader() {
    
  }
  
  /**
   * Subscribers should override this
   */
  public void onStart() {
    
  }
  
  
}
