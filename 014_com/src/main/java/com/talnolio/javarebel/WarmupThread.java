/*
 * Thread subclass with an empty body; starting it runs Thread's default run, which ends at once.
 */
package com.talnolio.javarebel;

final class WarmupThread extends Thread {}
