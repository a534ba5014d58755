/*
 * Turns a hook's value into the value handed back, as applied by HookResult.applyMapper.
 */
package com.talnolio.javarebel;

interface ResultMapper {
    Object apply(Object value);
}
