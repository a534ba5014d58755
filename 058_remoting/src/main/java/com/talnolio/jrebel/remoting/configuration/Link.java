package com.talnolio.jrebel.remoting.configuration;

import java.util.ArrayList;
import java.util.List;

/** A web link of rebel.xml: the dirs whose files are served under the target path. */
public class Link {
  public String target = "";
  public final List<Dir> dirs = new ArrayList<Dir>();

  @Override
  public String toString() {
    return "Link [" + target + ", " + dirs + "]";
  }
}
