/*
 * Every ten minutes, without end, sets the integration's ownIndexFile last-modified time to now;
 * any exception, an interrupted sleep included, is logged and the loop continues.
 */
package com.talnolio.javarebel;

class HeartbeatThread extends Thread {
    final TempIntegrationImpl tif;

    HeartbeatThread(TempIntegrationImpl tif, String name) {
      super(name);
      this.tif = tif;
    };

    public void run() {
      while (true) {
        try {
          Thread.sleep(10*60*1000); // we update it every 10 minutes
          FileUtils2.setLastModified(tif.ownIndexFile, System.currentTimeMillis(),
              tif.accessContext);
        } catch (Exception e) {
          TempIntegrationImpl.log.error(e);
        }
      }
    }
  }
