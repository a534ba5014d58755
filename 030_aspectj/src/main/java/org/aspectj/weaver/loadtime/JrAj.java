package org.aspectj.weaver.loadtime;

import java.security.ProtectionDomain;

import org.aspectj.weaver.tools.JrWeavingAdaptorUtil;
import org.aspectj.weaver.tools.WeavingAdaptor;

/**
 * Load-time weaver that can weave a class again after it is reloaded: before each class is woven,
 * the weaver of its loader defines generated classes as reloadable and forgets the class's earlier
 * weaving state.
 */
public class JrAj extends Aj {

  private final IWeavingContext weavingContext;

  public JrAj(IWeavingContext weavingContext) {
    super(weavingContext);
    this.weavingContext = weavingContext;
  }

  @Override
  public byte[] preProcess(String className, byte[] bytes, ClassLoader loader, ProtectionDomain protectionDomain) {
    if (loader != null && className != null) {
      WeavingAdaptor weavingAdaptor = WeaverContainer.getWeaver(loader, weavingContext);
      if (weavingAdaptor != null) {
        JrWeavingAdaptorUtil.fix(weavingAdaptor, loader);
        JrWeavingAdaptorUtil.removeClass(weavingAdaptor, className.replace('/', '.'));
      }
    }
    return super.preProcess(className, bytes, loader, protectionDomain);
  }
}
