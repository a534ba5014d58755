package com.talnolio.javarebel;

import java.net.InetSocketAddress;

/**
 * Keeps the local and remote addresses of a {@link java.net.Socket} or {@link java.nio.channels.SocketChannel}.
 * SIDE EFFECT: Keeps a mutex that allows to wait for updates of itself 
 * (used by {@link SocketAddressRegistry2}).
 * 
 */
public class SocketAddressPair {

  private InetSocketAddress localAddr;

  private InetSocketAddress remoteAddr;
  
  private final Object lock = new Object();

  public SocketAddressPair(InetSocketAddress localAddr, InetSocketAddress remoteAddr) {
    this.localAddr = localAddr;
    this.remoteAddr = remoteAddr;
  }
  
  /**
   * Creates an empty pair.
   */
  public SocketAddressPair() {
  }
  
  /**
   * Both addresses are assigned before the notify, so a thread woken in awaitUpdate reads the new
   * values once it reacquires the lock.
   */
  public void update(InetSocketAddress localAddr, InetSocketAddress remoteAddr) {
    this.localAddr = localAddr;
    this.remoteAddr = remoteAddr;
    
    synchronized (lock) {
      lock.notifyAll();
    }
  }
  
  /**
   * A pair is complete only when both addresses are non-null. An empty pair from the no-arg
   * constructor is never complete.
   */
  public boolean isComplete() {
    if (localAddr == null || remoteAddr == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Puts the current thread to sleep until the addresses are updated or the timeout elapses.
   */
  public void awaitUpdate(long timeout) {
    // A timeout of 0 waits with no limit, as Object.wait does. An interrupt ends the wait early
    // and is not rethrown.
    synchronized (lock) {
      try {
        lock.wait(timeout);
      } catch (InterruptedException e) {
      }
    }
  }

  public InetSocketAddress getLocalAddr() {
    return localAddr;
  }

  public InetSocketAddress getRemoteAddr() {
    return remoteAddr;
  }

  public String toString() {
    return "localAddr=" + localAddr + ", remoteAddr=" + remoteAddr;
  }

  /**
   * Hash and equality follow the current addresses, which update can change.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((localAddr == null) ? 0 : localAddr.hashCode());
    result = prime * result + ((remoteAddr == null) ? 0 : remoteAddr.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final SocketAddressPair other = (SocketAddressPair) obj;
    if (localAddr == null) {
      if (other.localAddr != null)
        return false;
    } else if (!localAddr.equals(other.localAddr))
      return false;
    if (remoteAddr == null) {
      if (other.remoteAddr != null)
        return false;
    } else if (!remoteAddr.equals(other.remoteAddr))
      return false;
    return true;
  }

}
