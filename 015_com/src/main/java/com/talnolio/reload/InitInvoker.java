/*
 * Callback that runs an initialization step on an object that is already allocated.
 */
package com.talnolio.reload;

public interface InitInvoker {

    void invokeInit(Object o);

}
