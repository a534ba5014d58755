package org.zeroturnaround.javarebel.reporting.backend.impl;

enum SegmentIOBackend$METHOD {
        TRACK, IDENTIFY;
        
        /**
         * TRACK gives "track", using the default locale's case rules.
         */
        public String getMethod() {
            return this.name().toLowerCase();
        }
    }
