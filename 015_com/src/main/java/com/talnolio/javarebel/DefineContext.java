/*
 * Holds the definer and the reload module for a hidden-class definition in progress on one thread.
 */
package com.talnolio.javarebel;

public class DefineContext {
    final HiddenClassDefiner owner;
    final com.talnolio.reload.ReloadModule key;
    DefineContext(HiddenClassDefiner owner, com.talnolio.reload.ReloadModule key) {
        this.owner = owner;
        this.key = key;
    }
}
