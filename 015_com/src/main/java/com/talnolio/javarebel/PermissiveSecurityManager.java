/*
 * SecurityManager subclass with no overrides; startup warm-up installs it briefly.
 */
package com.talnolio.javarebel;

final class PermissiveSecurityManager extends SecurityManager {
}
