package org.zeroturnaround.common.args;

/**
 * An argument without a value, such as <code>-noverify</code>.
 */
public class ArgOpaque implements IArgument {

  private final String arg;

  public ArgOpaque(String arg) {
    this.arg = arg;
  }

  public boolean matches(String arg) {
    return arg != null && this.arg.equals(Arg.unquote(arg.trim()));
  }

  public ArgOpaque fromString(String arg) {
    return this;
  }

  public String asString(ArgFormatter formatter) {
    return arg;
  }

  public String toString() {
    return arg;
  }
}
