package org.zeroturnaround.common.args;

import java.util.regex.Pattern;

/**
 * An argument made of a name, a separator and a value, such as <code>-Dname=value</code> or
 * <code>-javaagent:/path/to/jar</code>.
 */
public class ArgTriple<T> implements IArgument {

  /**
   * Reads and writes the value of an argument.
   */
  abstract static class ValueType<T> {
    abstract T parse(String value);

    abstract String format(T value, ArgFormatter formatter);
  }

  private final String name;
  private final String separator;
  private final T value;
  private final ValueType<T> type;
  private final Pattern valuePattern;

  ArgTriple(String name, String separator, T value, ValueType<T> type, Pattern valuePattern) {
    this.name = name;
    this.separator = separator;
    this.value = value;
    this.type = type;
    this.valuePattern = valuePattern;
  }

  /**
   * @return this argument that matches only command line arguments whose value matches the regular expression.
   */
  public ArgTriple<T> withValuesMatching(String regex) {
    return new ArgTriple<T>(name, separator, value, type, Pattern.compile(regex));
  }

  public String getName() {
    return name;
  }

  public String getSeparator() {
    return separator;
  }

  public T getValue() {
    return value;
  }

  public boolean matches(String arg) {
    String rawValue = rawValue(arg);
    return rawValue != null && (valuePattern == null || valuePattern.matcher(rawValue).matches());
  }

  public ArgTriple<T> fromString(String arg) {
    String rawValue = rawValue(arg);
    if (rawValue == null)
      throw new IllegalArgumentException("'" + arg + "' is not a " + name + " argument");
    return new ArgTriple<T>(name, separator, type.parse(rawValue), type, valuePattern);
  }

  public String asString(ArgFormatter formatter) {
    return name + separator + type.format(value, formatter);
  }

  private String rawValue(String arg) {
    if (arg == null)
      return null;
    String unquoted = Arg.unquote(arg.trim());
    String prefix = name + separator;
    if (!unquoted.startsWith(prefix))
      return null;
    return Arg.unquote(unquoted.substring(prefix.length()));
  }

  public String toString() {
    return asString(ArgFormatter.ID);
  }
}
