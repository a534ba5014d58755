/*
 * Blocks on the tracked-key queue in an endless loop, handing each collected key to
 * CloseErrorRegistry. An interrupt ends the loop.
 */
package com.talnolio.javarebel;

final class ReferenceQueueDrainer implements Runnable{

	public void run(){
		while(true){
			try{
				IdentityWeakKey iwk = (IdentityWeakKey) IdentityWeakKey.getReferenceQueue().remove();
				CloseErrorRegistry.handleCollected(iwk);
			}
			catch(InterruptedException e){
				return;
			}
		}
	}

}
