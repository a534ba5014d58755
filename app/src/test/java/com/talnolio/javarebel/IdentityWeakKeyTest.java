package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IdentityWeakKeyTest {

  @Test
  public void identityKeyFindsAMutatedKey() {
    List list = new ArrayList();
    Map map = new HashMap();
    map.put(new IdentityWeakKey(list), "value");
    list.add("changed");
    assertEquals("value", map.get(new IdentityWeakKey(list)));
  }
}
