package com.talnolio.javarebel;

/**
 * Empty thread, started once during warm-up while a security manager is installed.
 */
final class SecurityWarmupThread extends Thread {
}
