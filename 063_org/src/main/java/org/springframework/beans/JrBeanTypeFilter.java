package org.springframework.beans;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Bean classes that JrBeanReloader leaves as they are instead of reconfiguring them.
 */
public class JrBeanTypeFilter {

  private static final Set BEAN_TYPES_NOT_TO_RELOAD = new HashSet(Arrays.asList(new String[] {
      "org.springframework.security.web.authentication.rememberme.TokenBasedRememberMeServices",
      "org.springframework.flex.messaging.MessageDestinationFactory" }));

  public static boolean isReloadable(String className) {
    return !BEAN_TYPES_NOT_TO_RELOAD.contains(className);
  }
}
