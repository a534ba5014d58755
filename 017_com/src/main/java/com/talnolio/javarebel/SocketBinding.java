/*
 * Describes one redirected server socket: the requested source address, the substitute target
 * address, the backlog, the protocol, the daemon socket id once assigned, and a numeric state.
 * ServerSocketHooks moves the state forward with the mark methods as a bind proceeds, while the
 * address fields, backlog and protocol stay fixed after construction.
 */
package com.talnolio.javarebel;

import java.net.InetSocketAddress;

public class SocketBinding {

  private final InetSocketAddress sourceAddress;
  private final InetSocketAddress targetAddress;
  private final int backlog;
  private final String protocol;

  /**
   * Stays null until markRemotelyBound; ServerSocketHooks treats null as no daemon reservation and
   * then skips URI registration and the close notice.
   */
  private String socketId;

  /**
   * 1 UNBOUND, 2 REMOTELY_BOUND, 3 LOCALLY_BOUND, 4 REMOTELY_ACTIVATED. ServerSocketHooks compares
   * states with <, so the numeric order matters.
   */
  private int state = 1;

  public SocketBinding(InetSocketAddress sourceAddress, InetSocketAddress targetAddress, int backlog, String protocol) {
    this.sourceAddress = sourceAddress;
    this.targetAddress = targetAddress;
    this.backlog = backlog;
    this.protocol = protocol;
  }

  public int getState() {
    return state;
  }

  /**
   * Throws IllegalArgumentException for any value outside 1 to 4, so getStateName and toString
   * fail for a state set outside that range.
   */
  private static String stateName(int state) {
    switch (state) {
    case 1:
      return "UNBOUND";
    case 2:
      return "REMOTELY_BOUND";
    case 3:
      return "LOCALLY_BOUND";
    case 4:
      return "REMOTELY_ACTIVATED";
    default:
      throw new IllegalArgumentException("unrecognized state value: " + state);
    }
  }

  public String getStateName() {
    return stateName(state);
  }

  /**
   * Accepts any int without a range check; values outside 1 to 4 make getStateName and toString
   * throw.
   */
  public void setState(int state) {
    this.state = state;
  }

  /**
   * Stores the daemon id together with state 2, so a binding set here always carries the id it was
   * reserved under.
   */
  public void markRemotelyBound(String socketId) {
    setSocketId(socketId);
    setState(2);
  }

  public void markLocallyBound() {
    setState(3);
  }

  public void markRemotelyActivated() {
    setState(4);
  }

  public String getSocketId() {
    return socketId;
  }

  public void setSocketId(String socketId) {
    this.socketId = socketId;
  }

  public InetSocketAddress getSourceAddress() {
    return sourceAddress;
  }

  public InetSocketAddress getTargetAddress() {
    return targetAddress;
  }

  public int getBacklog() {
    return backlog;
  }

  public String getProtocol() {
    return protocol;
  }

  /**
   * Backlog appears only when positive and socketId only when set; the state name comes from
   * stateName, so an out-of-range state throws here too.
   */
  public String toString() {
    return "" + sourceAddress + " -> " + targetAddress + ": " + getStateName() + (backlog > 0 ? ", backlog=" + backlog : "") + (socketId != null ? ", socketId=" + socketId : "") + ", protocol=" + protocol;
  }

  /**
   * Includes the mutable socketId and state, so the hash changes whenever a mark method runs; a
   * SocketBinding used as a key in a hashed collection would no longer be found after that.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + backlog;
    result = prime * result + (protocol == null ? 0 : protocol.hashCode());
    result = prime * result + (socketId == null ? 0 : socketId.hashCode());
    result = prime * result + (sourceAddress == null ? 0 : sourceAddress.hashCode());
    result = prime * result + state;
    result = prime * result + (targetAddress == null ? 0 : targetAddress.hashCode());
    return result;
  }

  /**
   * Compares the same six fields as hashCode, with null-safe checks for the reference fields; two
   * bindings with the same addresses but different states are unequal.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    SocketBinding other = (SocketBinding) obj;
    if (backlog != other.backlog) {
      return false;
    }
    if (protocol == null) {
      if (other.protocol != null) {
        return false;
      }
    } else if (!protocol.equals(other.protocol)) {
      return false;
    }
    if (socketId == null) {
      if (other.socketId != null) {
        return false;
      }
    } else if (!socketId.equals(other.socketId)) {
      return false;
    }
    if (sourceAddress == null) {
      if (other.sourceAddress != null) {
        return false;
      }
    } else if (!sourceAddress.equals(other.sourceAddress)) {
      return false;
    }
    if (state != other.state) {
      return false;
    }
    if (targetAddress == null) {
      if (other.targetAddress != null) {
        return false;
      }
    } else if (!targetAddress.equals(other.targetAddress)) {
      return false;
    }
    return true;
  }


}
