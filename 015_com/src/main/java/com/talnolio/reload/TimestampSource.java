/*
 * Single-method source of a resource's last-modified time as a long.
 */
package com.talnolio.reload;

import org.zeroturnaround.javarebel.Resource;

@FunctionalInterface
interface TimestampSource {
    long lastModified(Resource resource);
}
