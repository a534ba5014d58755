package org.zeroturnaround.common.args;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.common.options.Option;

/**
 * Factory of JVM arguments.
 */
public class Arg {

  private static final ArgTriple.ValueType<String> TEXT = new ArgTriple.ValueType<String>() {
    String parse(String value) {
      return value;
    }

    String format(String value, ArgFormatter formatter) {
      return value;
    }
  };

  private static final ArgTriple.ValueType<String> PATH = new ArgTriple.ValueType<String>() {
    String parse(String value) {
      return value;
    }

    String format(String value, ArgFormatter formatter) {
      return formatter.formatPath(value);
    }
  };

  private static final ArgTriple.ValueType<String[]> PATHS = new ArgTriple.ValueType<String[]>() {
    String[] parse(String value) {
      List<String> paths = new ArrayList<String>();
      for (String path : value.split(File.pathSeparator)) {
        if (path.length() > 0)
          paths.add(unquote(path));
      }
      return paths.toArray(new String[paths.size()]);
    }

    String format(String[] value, ArgFormatter formatter) {
      return formatter.formatPaths(value, File.pathSeparator);
    }
  };

  /**
   * An agent library path, optionally followed by '=' and comma-separated option paths.
   */
  private static final ArgTriple.ValueType<Pair<String, String[]>> AGENT = new ArgTriple.ValueType<Pair<String, String[]>>() {
    Pair<String, String[]> parse(String value) {
      int i = value.indexOf('=');
      if (i < 0)
        return Pair.of(value, new String[0]);
      List<String> options = new ArrayList<String>();
      for (String option : value.substring(i + 1).split(",")) {
        if (option.length() > 0)
          options.add(unquote(option));
      }
      return Pair.of(unquote(value.substring(0, i)), options.toArray(new String[options.size()]));
    }

    String format(Pair<String, String[]> value, ArgFormatter formatter) {
      StringBuilder sb = new StringBuilder(formatter.formatPath(value.getLeft()));
      String[] options = value.getRight();
      for (int i = 0; i < options.length; i++) {
        sb.append(i == 0 ? '=' : ',').append(formatter.formatPath(options[i]));
      }
      return sb.toString();
    }
  };

  public static ArgOpaque simple(String arg) {
    return new ArgOpaque(arg);
  }

  public static ArgTriple<String> triple(String name, String separator, String value) {
    return new ArgTriple<String>(name, separator, value, TEXT, null);
  }

  public static ArgTriple<String> tripleWithPath(String name, String separator, File path) {
    return new ArgTriple<String>(name, separator, path.getAbsolutePath(), PATH, null);
  }

  public static ArgTriple<String[]> tripleWithPaths(String name, String separator, File... paths) {
    return new ArgTriple<String[]>(name, separator, absolutePaths(paths), PATHS, null);
  }

  public static ArgTriple<Pair<String, String[]>> agentWithPaths(String name, String separator, File agent, File... optionPaths) {
    return new ArgTriple<Pair<String, String[]>>(name, separator, Pair.of(agent.getAbsolutePath(), absolutePaths(optionPaths)), AGENT, null);
  }

  /**
   * @return the system property argument <code>-Dkey=value</code>.
   */
  public static ArgTriple<String> property(String key, String value) {
    return triple("-D" + key, "=", value);
  }

  public static ArgTriple<String> propertyWithPath(String key, File path) {
    return tripleWithPath("-D" + key, "=", path);
  }

  /**
   * @return the option as a system property argument holding its value (or default value).
   */
  public static ArgTriple<String> option(Option<?> option) {
    Object value = option.getValueOrDefault();
    return property(option.getName(), value == null ? "" : value.toString());
  }

  public static ArgTriple<String> optionWithPath(Option<File> option) {
    return propertyWithPath(option.getName(), option.getValueOrDefault());
  }

  private static String[] absolutePaths(File[] files) {
    String[] paths = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      paths[i] = files[i].getAbsolutePath();
    }
    return paths;
  }

  /**
   * @return the text without the double quotes around it.
   */
  static String unquote(String text) {
    if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
      return text.substring(1, text.length() - 1);
    return text;
  }

  /**
   * Splits a command line into arguments at white space outside double quotes.
   */
  public static List<String> split(String commandLine) {
    List<String> args = new ArrayList<String>();
    if (commandLine == null)
      return args;
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean inArg = false;
    for (char c : commandLine.toCharArray()) {
      if (c == '"') {
        inQuotes = !inQuotes;
        inArg = true;
        current.append(c);
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (inArg) {
          args.add(current.toString());
          current.setLength(0);
          inArg = false;
        }
      }
      else {
        current.append(c);
        inArg = true;
      }
    }
    if (inArg)
      args.add(current.toString());
    return args;
  }

  /**
   * Joins arguments into a command line.
   */
  public static String join(List<String> args) {
    StringBuilder sb = new StringBuilder();
    for (String arg : args) {
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(arg);
    }
    return sb.toString();
  }

}
