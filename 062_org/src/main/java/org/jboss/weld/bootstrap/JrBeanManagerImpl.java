/*
 * Bean manager contract used by Weld2Reloader, which casts its WeldManager to this type to clear
 * resolver caches before re-injection. The other methods cover interceptor and decorator
 * bookkeeping per bean, bean enablement and observer registration.
 */
package org.jboss.weld.bootstrap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.interceptor.spi.model.InterceptionModel;
import org.zeroturnaround.javarebel.weld.JrBasicBeanManagerImpl;

public interface JrBeanManagerImpl extends BeanDeploymentArchive, JrBasicBeanManagerImpl
{
	void jrClearResolverCaches();

	void jrClearInterceptorModelRegistry( Class<?> clazz );

	void registerInterceptorModel( Object bean, InterceptionModel model );

	void registerDecorators( Object bean, List<Object> decorators );

	Map<String, Set<Class<?>>> getBeansByInterceptorClassName();

	Map<String, Set<Object>> getBeansByDecoratorClass();

	List<Object> getBeans();

	boolean isBeanEnabled( Object bean );

	void jrAddObserver( ObserverInitializationContext observerInitializationContext );
}
