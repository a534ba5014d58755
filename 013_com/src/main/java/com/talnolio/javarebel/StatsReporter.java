/*
 * Runs an endless loop that every five seconds logs a banner, the time elapsed since
 * Profiler.startTime, and each profiling entry in PriorityComparator order.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Logs the collected profiling entries every five seconds.
 */
final class StatsReporter extends Thread {
	
	public void run() {
		while (true) {
			try {
				// An interrupt only ends the current wait early; the loop keeps going.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				
			}
			
			// The map's values are copied so that sorting leaves Profiler.entries untouched.
			List entries = new ArrayList (Profiler.entries.values());
			Collections.sort(entries, new PriorityComparator(this));
			LogFacade.log("===========================================================");
			LogFacade.log("====================      STATS      ======================");
			LogFacade.log("===========================================================");

			// Dividing nanoseconds by 1E06 gives milliseconds as a double, so 2500000000 ns logs
			// 2500.0.
			LogFacade.log("Runtime: " + ((System.nanoTime() - Profiler.startTime) / 1E06));
			
			Iterator itr = entries.iterator();
			while (itr.hasNext()) {
				LogFacade.log(itr.next().toString());
				
			}
			LogFacade.log("==========================================================");
		}
		
	}
	

}
