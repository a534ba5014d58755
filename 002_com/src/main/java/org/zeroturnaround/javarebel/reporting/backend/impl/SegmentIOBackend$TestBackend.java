/*
 * Records messages instead of sending them: each call logs the payload and appends a timestamp and
 * payload pair to a shared static list that tests can inspect.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.Time;

public final class SegmentIOBackend$TestBackend extends SegmentIOBackend$HttpBackend {
        
        // Messages are collected here instead of being sent
        public static final List<Object[]> DATA = new ArrayList<>();
        
        public SegmentIOBackend$TestBackend() {
            super("testToken");
        }

        @Override
        public void sendMessage(String endpoint, String data, String user) {
            // Locking on DATA serializes concurrent adds to the ArrayList; readers should lock on
            // it too.
            synchronized(DATA) {
                SegmentIOBackend.log.info("TestBackend sending data: " + data);
                DATA.add(new Object[] {Time.date(), data});
            }
        }
        
    }
