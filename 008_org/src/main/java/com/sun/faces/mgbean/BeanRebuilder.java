package com.sun.faces.mgbean;

import com.sun.faces.spi.InjectionProvider;

import javax.faces.context.FacesContext;

/**
 * Added to Mojarra's BeanBuilder by BeanBuilderCBP: applies the builder's current managed bean
 * configuration to a bean that already exists.
 */
public interface BeanRebuilder {

    void rebuild(Object bean, InjectionProvider injectionProvider, FacesContext context);
}
