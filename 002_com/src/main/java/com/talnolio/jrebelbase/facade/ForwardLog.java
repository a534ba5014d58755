/*
 * Holds the logger, named Forward, that ForwardingFacade writes its error and trace messages to.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.Logger2;

class ForwardLog {
    static final Logger2 log = Logger2.getLogger("Forward");
}
