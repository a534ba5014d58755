package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;
import org.junit.Test;

public class JsonBeanMapperTest {

  public static class Bean {
    public String name;
    private int hidden;
  }

  @Test
  public void nonPublicFieldWithoutSetterIsSkipped() throws Exception {
    JSONObject json = new JSONObject();
    json.put("name", "server");
    json.put("hidden", 5);
    Bean bean = JsonBeanMapper.fromJson(Bean.class, json);
    assertEquals("server", bean.name);
    assertEquals(0, bean.hidden);
  }
}
