/*
 * A thread whose run does nothing; startup warm-up starts one.
 */
package com.talnolio.javarebel;

final class IdleThread extends Thread {
    @Override
    public void run() {

    }
}
