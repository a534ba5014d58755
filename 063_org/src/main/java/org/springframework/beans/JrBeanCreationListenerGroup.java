package org.springframework.beans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * The bean creation listeners of one factory. Beans created while bean definitions are being
 * reloaded are held back until releaseEvents, so listeners see them only after the reload has
 * reprocessed the beans; beans created at other times are passed on at once.
 */
public class JrBeanCreationListenerGroup {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private final String factoryId;
  private final List listeners = new CopyOnWriteArrayList();
  private final List queuedBeans = new ArrayList();

  public JrBeanCreationListenerGroup(DefaultListableBeanFactory bf) {
    this.factoryId = MiscUtil.identityToString(bf);
  }

  public void addListener(JrBeanCreationListener listener) {
    listeners.add(listener);
  }

  public void queueEvent(Object bean) {
    if (JrBeanReloader.isReloadingBeanDefinitions()) {
      synchronized (queuedBeans) {
        queuedBeans.add(bean);
      }
    } else {
      fire(bean);
    }
  }

  public void releaseEvents() {
    Object[] beans;
    synchronized (queuedBeans) {
      beans = queuedBeans.toArray();
      queuedBeans.clear();
    }
    for (int i = 0; i < beans.length; i++) {
      fire(beans[i]);
    }
  }

  public void clear() {
    listeners.clear();
    synchronized (queuedBeans) {
      queuedBeans.clear();
    }
  }

  private void fire(Object bean) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      JrBeanCreationListener listener = (JrBeanCreationListener) it.next();
      try {
        listener.beanCreated(bean);
      } catch (RuntimeException e) {
        log.error("Bean creation listener failed in " + factoryId, e);
      }
    }
  }
}
