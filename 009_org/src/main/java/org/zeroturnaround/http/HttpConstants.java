package org.zeroturnaround.http;

/**
 * Marks the HTTP providers; the providers name their request methods themselves.
 */
public interface HttpConstants {
}
