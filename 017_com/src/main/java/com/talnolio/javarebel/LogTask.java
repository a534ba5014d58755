/*
 * Empty base type for every log queue entry, such as LogRecord and DumpTask.
 */
package com.talnolio.javarebel;

class LogTask {
}
