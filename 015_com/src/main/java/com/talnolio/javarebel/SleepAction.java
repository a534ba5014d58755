/*
 * Single-method callback that pauses for a number of milliseconds.
 */
package com.talnolio.javarebel;

interface SleepAction {
   void sleep(long millis);
}
