package org.springframework.beans;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;

/**
 * A bean definition found by classpath scanning, with the annotation metadata of its class.
 */
public interface JrScannedGenericBeanDefinition extends AnnotatedBeanDefinition {
}
