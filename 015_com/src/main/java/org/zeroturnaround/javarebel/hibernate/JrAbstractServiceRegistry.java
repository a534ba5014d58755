/*
 * Lets a service registry inject its services into a given object again.
 */
package org.zeroturnaround.javarebel.hibernate;

public interface JrAbstractServiceRegistry {
   void jrReinjectServices(Object target);
}
