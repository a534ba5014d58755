/*
 * Session factory hooks for storing its up-to-date tracker, builder and listener, copying from
 * another factory and registering entity manager factories. The default getters return null or an
 * empty list.
 */
package org.zeroturnaround.javarebel.hibernate;

import java.util.Collection;
import java.util.Collections;

public interface JrSessionFactory {

  default void copy(Object sessionFactory) {
  }

  void setUpToDate(JrHibernateUpToDate jrUpToDate);

  default JrHibernateUpToDate getUpToDate() {
    return null;
  }

  void setBuilder(WatchableBuilder builderSlot);

  default WatchableBuilder getBuilder() {
    return null;
  }

  void setListener(JrSessionFactoryListener listener);

  void addEntityManagerFactory(JrEntityManagerFactory entityManagerFactory);

  default Collection<JrEntityManagerFactory> getEntityManagerFactories() {
      return Collections.emptyList();
  }

}
