package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourcesTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void filterByPathKeepsSourceThatStartsWithThePath() throws Exception {
    File web = root.newFolder("web");
    DirectorySource source = new DirectorySource(web.getAbsolutePath(), null, null);
    Resources resources = new Resources(null, null, null,
        new ResourceLink[] { new ResourceLink("/", new AbstractFileSet[] { source }) }, false);

    Resources filtered = resources.filterByPath(source.getFile().getPath());

    assertNotNull(filtered.getWebLinks());
    assertEquals(1, filtered.getWebLinks().length);
    assertEquals(source, filtered.getWebLinks()[0].getSources()[0]);
  }
}
