/*
 * Builds a Hibernate session factory from persistence unit info. A subclass supplies the
 * persistence provider, which is asked by reflection to create a container entity manager factory.
 * That factory's sessionFactory field is returned when it is set.
 */
package org.zeroturnaround.javarebel.hibernate;

import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.jpa.JrPersistenceUnitInfoRebuilder;
import org.zeroturnaround.javarebel.jpa.PersistenceUnitInfoRebuilderUtil;

public abstract class HibernateBuilderPUBase extends HibernateBuilder {

  private final Object persistenceUnitInfo;

  private final JrPersistenceUnitInfoRebuilder rebuilder;

  public HibernateBuilderPUBase(Object persistenceUnitInfo, Map<?, ?> integration) {
    super(integration);
    this.persistenceUnitInfo = persistenceUnitInfo;
    // Fetched once at construction; when it is null, every build uses the stored persistence unit
    // info.
    this.rebuilder = PersistenceUnitInfoRebuilderUtil.get();
  }

  public Object __buildTarget() throws Throwable {
    Object provider = getHibernatePersistenceProvider();
    // use a rebuilt persistence unit info when a rebuilder is available
    Object piuFinal = persistenceUnitInfo;
    if (rebuilder != null) {
        piuFinal = rebuilder.jrRebuildPersistenceUnitInfo();
    }
    Object object = ReflectionUtil.invoke(provider, "createContainerEntityManagerFactory", piuFinal, integration);
    Object sessionFactory = ReflectionUtil.getFieldValue(object, "sessionFactory");
    // When the created object yields no sessionFactory value, the object itself is the build
    // target.
    if (sessionFactory == null) {
      sessionFactory = object;
    }
    return sessionFactory;
  }

  protected abstract Object getHibernatePersistenceProvider();
}
