package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.util.Locale;

enum SegmentIOBackend$METHOD {
        TRACK, IDENTIFY;
        
        /**
         * TRACK gives "track", using locale-independent case rules.
         */
        public String getMethod() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }
