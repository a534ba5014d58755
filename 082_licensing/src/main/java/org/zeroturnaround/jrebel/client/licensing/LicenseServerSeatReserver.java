/*
 * Keeps a license-server seat reserved: one background thread calls reserveSeat at once and then
 * after each wait of up to a minute, but only if the license qualifies and is not an offline
 * lease. stop clears the shared flags and wakes the waiting thread through syncLock so its loop
 * ends.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;

public final class LicenseServerSeatReserver {

  private static boolean started = false;

  private static boolean running = false;

  private static Thread thread;

  private static Object syncLock = new Object();

  public static void start( final JRebelLicensing licensing ) {
    // A second start does nothing until stop resets started.
    if (!started) {
      started = true;

      thread = new Thread( new Runnable() {
        public void run() {
          LicensingStatus status = licensing.getLicensingStatus();

          // If the license doesn't qualify, the thread ends, but started stays true.
          if (hasLicenseServerLicense(status) && !status.license.isOfflineLease()) {
            running = true;
            while (running){

              doPeriodic( licensing );

              try {
                synchronized( syncLock ) {
                  // Returns after 60000 ms or when stop calls notifyAll.
                  syncLock.wait( getDelay() );
                }
              } catch( InterruptedException ignore ) {}
            }
          }

        }
      } );

      thread.start();
    }
  }

  public static void stop() {
    synchronized (syncLock) {
      running = false;
      started = false;
      syncLock.notifyAll();
    }
  }
  
  private static void doPeriodic(final JRebelLicensing licensing) {

    try{
      // A failed reservation is ignored, so the loop keeps retrying each cycle.
      licensing.reserveSeat();
    }catch(Licensing.ActivationException ignore){
      //We do not complain here
    }
  }

  private static long getDelay(){
    //every minute
    return 60 * 1000;
  }
  
  private static boolean hasLicenseServerLicense(LicensingStatus status){
    // A null status or license gives false.
    return status != null && status.license != null && (2 == status.license.getLicenseType() || 3 == status.license.getLicenseType());
  }
}
