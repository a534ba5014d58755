/*
 * Adds plugin byte validation, the boot plugin class list and the agent startup check to the
 * delegating checks it inherits. Two static fields cache the classes obtained on first use.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassFileReader;
import com.talnolio.javarebel.Label;
import com.talnolio.javarebel.MethodVisitor;
import com.talnolio.javarebel.Opcodes;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.VmBooted;

import java.util.Collection;
import java.util.Collections;

import org.zeroturnaround.javarebel.integration.IntegrationPlugin;

/**
 * Implementation of the {@link com.talnolio.javarebel.internalsdk.PluginIntegration} interface.
 */
public class PluginIntegrationImpl extends BasePluginIntegrationImpl
  implements PluginIntegration {

  public void validatePlugin(byte[] pluginBytes) {
    // Validation is skipped both when the flag is off and when the bytes are null.
    if (RebelFlags.isPluginValidationEnabled() && pluginBytes != null)
      ClassFileReader.verifyPlugin(pluginBytes);
  }

  /**
   * Set on the first call to getBootPluginClasses and reused afterwards; concurrent first calls
   * would each compute and store the same class.
   */
  static Class integrationPluginClass;

  public Collection getBootPluginClasses() {
    Class cls = integrationPluginClass;

    if (cls == null) {
      // The component type of an IntegrationPlugin array is IntegrationPlugin itself, so this
      // yields that class object.
      integrationPluginClass = cls = new IntegrationPlugin[0].getClass().getComponentType();
    }

    return Collections.singletonList(cls);
  }

  static Class agentClass;

  public String startupDoneCheck() {
    StringBuffer buf = new StringBuffer();
    Class cls = agentClass;

    if (cls == null) {
      // Same array trick as above, giving the VmBooted class whose name prefixes the returned flag
      // reference.
      agentClass = cls = new VmBooted[0].getClass().getComponentType();
    }

    // The flag the agent sets once started: "com.talnolio.jrebelbase.VmBooted.booted".
    return buf.append(cls.getName()).append(".booted").toString();
  }

  /**
   * Mirrors the string form: GETSTATIC pushes VmBooted.booted as an int 0 or 1, and IFEQ branches
   * when it is 0.
   */
  public void startupDoneCheck(MethodVisitor mv, Label label) {
    mv.visitFieldInsn(Opcodes.GETSTATIC, TypeDescriptor.getInternalName(VmBooted.class), "booted", "Z");
    mv.visitJumpInsn(Opcodes.IFEQ, label);
  }
}
