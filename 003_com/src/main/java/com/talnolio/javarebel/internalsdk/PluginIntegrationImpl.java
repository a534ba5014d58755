/*
 * Implements plugin hooks by delegating to core classes: plugin bytes are passed on for
 * validation, the boot plugin list holds only the IntegrationPlugin type, and startup is reported
 * through a static flag.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.am;
import com.talnolio.javarebel.jL;
import com.talnolio.javarebel.nn;

import java.util.Collection;
import java.util.Collections;

import org.zeroturnaround.javarebel.integration.IntegrationPlugin;

public class PluginIntegrationImpl extends BasePluginIntegrationImpl implements PluginIntegration {
  @Override
  public void validatePlugin(byte[] bytes) {
    // Null bytes, or a false am.h(), make this a no-op.
    if (am.h() && bytes != null) {
      nn.a(bytes);
    }
  }

  @Override
  public Collection getBootPluginClasses() {
    if (integrationPluginClass == null) integrationPluginClass = (new IntegrationPlugin[0]).getClass().getComponentType();
    return Collections.singletonList(integrationPluginClass);
  }
  static Class integrationPluginClass;

  @Override
  public String startupDoneCheck() {
    StringBuffer sb = new StringBuffer();
    if (jLClass == null) jLClass = (new jL[0]).getClass().getComponentType();
    // Yields "<jL class name>#premain_called", naming the field that startupDone reads.
    sb.append(jLClass.getName());
    return sb.append("#premain_called").toString();
  }
  static Class jLClass;

  @Override
  public boolean startupDone() {
    return jL.premain_called;
  }
}
