package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

/**
 * Picks the modifier that supports a server; null when none does.
 */
public class ModifierFactory {

  private static final ModifierFactory INSTANCE = new ModifierFactory();

  public static ModifierFactory getInstance() {
    return INSTANCE;
  }

  public AbstractModifier make(ContainerInfo info) {
    AbstractModifier[] modifiers = {new WeblogicModifier(), new WebsphereModifier()};
    for (AbstractModifier modifier : modifiers) {
      if (modifier.isVersionSupported(info)) {
        return modifier;
      }
    }
    return null;
  }
}
