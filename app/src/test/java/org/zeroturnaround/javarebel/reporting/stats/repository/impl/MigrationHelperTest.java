package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class MigrationHelperTest {

  @Rule
  public TemporaryFolder base = new TemporaryFolder();

  @Test
  public void pluginPropertyWithEmptyValueIsMigrated() throws Exception {
    File stats = base.newFile("javarebel_20200102.stats");
    Files.write(stats.toPath(), "plugininfo:x:spring:\nplugininfo:x:jsf:2.2\n".getBytes(StandardCharsets.UTF_8));
    final Map<Object, Object> properties = new HashMap<Object, Object>();
    StatisticsRepository repository = (StatisticsRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { StatisticsRepository.class }, (proxy, method, args) -> {
          if ("setDailyProperties".equals(method.getName())) {
            properties.putAll((Map<?, ?>) args[1]);
          }
          Class<?> type = method.getReturnType();
          return type == boolean.class ? Boolean.TRUE : type == long.class ? Long.valueOf(0) : null;
        });

    new MigrationHelper(repository, base.getRoot()).migrate();

    assertEquals("", properties.get("spring"));
    assertEquals("2.2", properties.get("jsf"));
  }
}
