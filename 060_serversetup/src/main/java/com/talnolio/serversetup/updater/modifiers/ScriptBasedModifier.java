package com.talnolio.serversetup.updater.modifiers;

/**
 * A modifier that writes new start scripts beside a server's own ones; undoing it deletes them.
 */
public abstract class ScriptBasedModifier extends AbstractModifier {
}
