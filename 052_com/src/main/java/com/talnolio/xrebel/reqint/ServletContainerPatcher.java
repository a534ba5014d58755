package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;

/**
 * Registers the processors that let a server's requests be intercepted.
 */
public interface ServletContainerPatcher {

  void patch(RebelConfiguration configuration, BoottimeServices services);
}
