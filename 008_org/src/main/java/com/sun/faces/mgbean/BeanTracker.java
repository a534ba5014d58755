/*
 * Keeps a registry of live managed bean instances mapped to their bean names, so beans of a given
 * class can later be handed to a ReinitializableBeanManager for reconfiguration. Beans enter
 * through addBean and leave through beanDestroyed or clearState. reinitialize copies the matching
 * entries and calls reinitializeBean on each one in the current FacesContext.
 */
package com.sun.faces.mgbean;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.FacesContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class BeanTracker {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    /**
     * Keyed by the bean object with the name as value, so adding the same instance again under
     * another name replaces its earlier name.
     */
    private Map<Object, String> beans;

    public BeanTracker() {
        // Collections.synchronizedMap serializes single calls, but iterating its views still needs
        // the wrapper's lock, which getBeansOfType takes.
        beans = Collections.synchronizedMap(new WeakIdentityHashMap());
    }

    public void addBean(String name, Object bean) {
        beans.put(bean, name);
    }

    public void clearState() {
        beans.clear();
    }

    /**
     * Reinitialize the beans of particular type.
     * Uses default FacesContext.
     * @param beanManager
     * @param clazz
     */
    public void reinitialize(ReinitializableBeanManager beanManager, Class<?> clazz) {
        FacesContext context = FacesContext.getCurrentInstance();
        // getCurrentInstance returns null outside a request-processing thread; no bean is then
        // reinitialized and no error is raised.
        if (context != null) {
            reinitialize(beanManager, clazz, context);
        }
    }

    public void beanDestroyed(Object bean) {
        // remove returns null for a bean that was never added, and the trace then logs a null
        // name.
        String beanName = beans.remove(bean);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Bean destroyed. Bean name: " + beanName);
        }
    }

    public Map<Object, String> getAllBeans() {
        return getBeansOfType(Object.class);
    }

    private void reinitialize(ReinitializableBeanManager beanManager, Class<?> clazz, FacesContext context) {
        // Works on a copy, so reinitializeBean runs without the map lock and tracker changes
        // during the loop cannot disturb the iteration.
        Map<Object, String> map = getBeansOfType(clazz);
        for (Map.Entry<Object, String> e : map.entrySet()) {
            String name = e.getValue();
            Object bean = e.getKey();
            Class<?> beanClass = bean.getClass();
            String hashCode = Integer.toHexString(bean.hashCode());
            LOG.echo("Reconfiguring bean '" + name + "' [" + beanClass + "@" + hashCode + "]");
            beanManager.reinitializeBean(name, bean, context);
        }
    }

    private Map<Object, String> getBeansOfType(Class<?> type) {
        Map<Object, String> result = new HashMap<Object, String>();
        // bean tracker is thread safe, so make sure we iterate over it in a thread safe manner as well
        synchronized (beans) {
            for (Map.Entry<Object, String> e : beans.entrySet()) {
                // Matches on the runtime class, so subclasses and implementors count; Object.class
                // selects every entry, which is how getAllBeans works.
                if (type.isAssignableFrom(e.getKey().getClass())) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }
}
