package com.talnolio.jrebel.conf.gui;

/**
 * A wizard page that checks its fields before the wizard moves on.
 */
public interface Validatable {

  /** @return false to keep the user on the page */
  boolean validateFields();
}
