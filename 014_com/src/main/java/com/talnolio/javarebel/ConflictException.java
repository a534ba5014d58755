package com.talnolio.javarebel;

/**
 * Thrown by VersionedRemapper when a method descriptor maps differently for a versioned owner
 * than plain mapping gives; the rewriter then routes the call through a generated conflict method
 * of the host class. While skipCheck is set on a thread, descriptors map without the conflict
 * test; initializing marks ClassDefiner2's field initialization. Both start as false.
 */
@SuppressWarnings("unchecked")
public class ConflictException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public static final ThreadLocal<Boolean> skipCheck = new BooleanThreadLocal2();
  public static final ThreadLocal<Boolean> initializing = new BooleanThreadLocal2();

  private final String hostClassName;
  private final String receiverType;
  private final String owner;
  private final String originalDesc;
  private final String targetDesc;

  public ConflictException(String hostClassName, String receiverType, String owner, String originalDesc, String targetDesc) {
    super("conflicting descriptor in " + hostClassName + " for " + owner + ": " + originalDesc + " -> " + targetDesc);
    this.hostClassName = hostClassName;
    this.receiverType = receiverType;
    this.owner = owner;
    this.originalDesc = originalDesc;
    this.targetDesc = targetDesc;
  }

  public String getHostClassName() {
    return hostClassName;
  }

  public String getReceiverType() {
    return receiverType;
  }

  public String getOwner() {
    return owner;
  }

  public String getOriginalDesc() {
    return originalDesc;
  }

  public String getTargetDesc() {
    return targetDesc;
  }
}
