/*
 * Extends HiddenContext with the raw class bytes seen at transform time and the change set
 * captured then, which is null before a reload. HiddenClassTransformer keeps one per thread
 * between transform and registration.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.MarkerContext;

public class RegistrationContext extends HiddenContext {

    final byte[] classBytes;
    final ClassVersions reloadInfo;

    RegistrationContext(MarkerContext key, HiddenClassCache owner, byte[] classBytes, ClassVersions reloadInfo) {
        super(key, owner);
        this.classBytes = classBytes;
        this.reloadInfo = reloadInfo;
    }

}
