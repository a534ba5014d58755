/*
 * Single-method callback that is handed a RemotingAppImpl to act upon.
 */
package com.talnolio.javarebel;

interface ActionCallback {

    void accept(RemotingAppImpl app);
}
