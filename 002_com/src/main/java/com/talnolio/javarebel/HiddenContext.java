/*
 * Pairs the MarkerContext that a hidden class belongs to with the HiddenClassCache defining it;
 * the cache is null when none is involved.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.MarkerContext;

class HiddenContext {

    final MarkerContext key;
    final HiddenClassCache owner;

    HiddenContext(MarkerContext key, HiddenClassCache owner) {
        this.key = key;
        this.owner = owner;
    }
}
