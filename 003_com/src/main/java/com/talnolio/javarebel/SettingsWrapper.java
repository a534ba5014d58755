package com.talnolio.javarebel;

public class SettingsWrapper extends BooleanValue {

  DomainKeyParams settings;
  
  protected SettingsWrapper(boolean value, DomainKeyParams settings) {
    super(value);
    this.settings = settings;
  }

}
