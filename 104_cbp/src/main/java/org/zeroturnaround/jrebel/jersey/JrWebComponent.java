package org.zeroturnaround.jrebel.jersey;

import com.sun.jersey.spi.container.WebApplication;

/**
 * Added to Jersey 1's WebComponent by WebComponentCBP: gives out the component's current web
 * application.
 */
public interface JrWebComponent {

  WebApplication getApplication();
}
