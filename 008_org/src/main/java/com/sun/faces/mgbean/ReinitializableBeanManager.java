package com.sun.faces.mgbean;

import javax.faces.context.FacesContext;

/**
 * Added to Mojarra's BeanManager by BeanManagerCBP: gives access to the tracked managed beans and
 * lets them be configured again after the faces configuration or their class changed.
 */
public interface ReinitializableBeanManager {

    BeanTracker getBeanTracker();

    void clearState();

    void reinitializeBean(String name, Object bean, FacesContext context);
}
