/*
 * Holds one RequestInfoManager for the process. It is built once in the static initializer by
 * reflectively creating a named class through its no-argument constructor, and getInstance returns
 * that shared object.
 */
package org.zeroturnaround.javarebel;

import java.util.List;

public class RequestInfoManagerFactory {

  private static final RequestInfoManager INSTANCE;
  static {
    RequestInfoManager impl = null;
    try {
      Class<?> implClass = Class.forName("com.talnolio.javarebel.aqq");
      impl = (RequestInfoManager) implClass.newInstance();
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure to load or instantiate aborts class initialization, so the factory can't be
      // used without an instance.
      throw new RuntimeException(e);
    }
    
    if (impl == null) {
      impl = getDummyImpl();
    }
    INSTANCE = impl;
    
  }

  public static RequestInfoManager getInstance() {
    return INSTANCE;
  }

  private static RequestInfoManager getDummyImpl() {
    return new RequestInfoManager() {

      @Override
      public RequestData getCurrentRequest() {
        return null;
      }

      @Override
      public List<RequestData> getAllRequests() {
        return null;
      }      
    };
  }
}
