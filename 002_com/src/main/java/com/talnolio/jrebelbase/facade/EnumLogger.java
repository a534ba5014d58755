/*
 * Holds the shared "Enum" logger used by EnumFacade for its warnings.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.Logger2;

class EnumLogger {
    static final Logger2 LOG = Logger2.getLogger("Enum");
}
