/*
 * Splits text into lines and returns one Result on each call to next, until it returns null at the
 * end. A Result is either a heading wrapped in 1 to 4 equals signs on both sides, a code block
 * between lines {{{ and }}}, or a run of plain text lines. currentLine is the shared cursor that
 * next and peekIsNewType advance and inspect.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StepParser
{
  private final List<String> lines;

  private int currentLine = 0;

  public enum Type
  {
    LEVEL4("===="),
    LEVEL3("==="),
    LEVEL2("=="),
    LEVEL1("="),
    CODE("{{{"),
    TEXT("");

    @NotNull
    private final String prefix;

    Type(@NotNull String prefix)
    {
      this.prefix = prefix;
    }
  }

  public static final class Result
  {
    private final Type type;
    private final String text;

    private Result(@NotNull Type type, @NotNull String text)
    {
      this.type = type;
      this.text = text;
    }

    @NotNull
    public Type getType()
    {
      return type;
    }

    @NotNull
    public String getText()
    {
      return text;
    }

    @Override
    public String toString()
    {
      return type + " (" + text + ')';
    }
  }

  public StepParser(@NotNull String text)
  {
    // Split on "\n" only, so a line ending in "\r" will not equal {{{ or }}}; trailing empty lines
    // are dropped by split.
    lines = Arrays.asList(text.split("\n"));
  }

  @Nullable
  public Result next()
  {
    if (currentLine == lines.size())
    {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    Type type = null;
    String line;
    Result result;
    while (currentLine < lines.size())
    {
      line = lines.get(currentLine++);

      // Headings are checked first, even inside a code block, and are returned at once as their
      // own Result.
      if ((result = parseLevelResult(line)) != null)
      {
        return result;
      }

      if (line.equals(Type.CODE.prefix))
      {
        type = Type.CODE;
      }
      else if (line.equals("}}}") && type == Type.CODE)
      {
        break;
      }
      else
      {
        if (type != Type.CODE)
        {
          type = Type.TEXT;
        }
        sb.append(line).append("\n");
      }

      // Stops before a heading or {{{ line so that it starts a fresh Result on the next call.
      if (peekIsNewType())
      {
        break;
      }
    }

    if (sb.length() > 0)
    {
      sb.setLength(sb.length() - 1);
    }

    // The first loop pass always returns or sets type, so type is non-null here; for example, {{{,
    // x, }}} gives CODE with text x.
    return new Result(type, sb.toString());
  }

  private boolean peekIsNewType()
  {
    int nextLine = currentLine;
    if (nextLine > lines.size() - 1)
    {
      return false;
    }

    String line = lines.get(nextLine);

    return line.equals(Type.CODE.prefix) || parseLevelResult(line) != null;
  }

  @Nullable
  private Result parseLevelResult(String line)
  {
    for (Type type : Arrays.asList(Type.LEVEL4, Type.LEVEL3, Type.LEVEL2, Type.LEVEL1))
    {
      String prefix = type.prefix;
      // The longest prefix is tried first, so ==x== is LEVEL2 with text x rather than LEVEL1 with
      // =x=. The length check keeps both ends from overlapping, so a bare == counts as LEVEL1 with
      // empty text, and the text inside is not trimmed.
      if ((line.length() >= 2 * prefix.length() && line.startsWith(prefix) && line.endsWith(prefix)))
      {
        String textLine = line.substring(prefix.length(), line.length() - prefix.length());
        return new Result(type, textLine);
      }
    }
    return null;
  }
}
