package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ResourceSource;

public interface ResourceHolder {

  public ResourceList getSource();

  public void setSource(ResourceSource source);

  public void setNames(String[] names);

  public void setEnabled(boolean value);

}
