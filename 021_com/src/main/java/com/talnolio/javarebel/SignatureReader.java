/*
 * Walks a generic signature string and reports each part to a SignatureWriter in order.
 * parseSignature handles class and method forms: optional formal type parameters with bounds, then
 * either parameter, return and exception types or a superclass and interfaces. parseType reads one
 * type at an index, recursing for arrays and type arguments, and returns the index just past it,
 * which every caller uses as its next start. readType parses a single type from position 0.
 */
package com.talnolio.javarebel;

public final class SignatureReader
{
  private final String descriptor;

  public SignatureReader(String signature)
  {
    this.descriptor = signature;
  }

  public final void parseSignature(SignatureWriter signatureWriter)
  {
    int endIndex = this.descriptor.length();
    int index;

    // Start index 2 skips '<' and the first name character, and each name is cut from index - 1 to
    // the colon. Later passes keep that shift because the bound loop reads one character past the
    // last bound. For "<T:Ljava/lang/Object;>(TT;)V" the name is "T", the class bound ends at 21,
    // the '>' there ends the loop, and index 22 is '('.
    if (this.descriptor.charAt(0) == '<') {
      index = 2;
      char c;
      do {
        int indexOfColon = this.descriptor.indexOf(':', index);
        signatureWriter.formalParameter(this.descriptor.substring(index - 1, indexOfColon));

        index = indexOfColon + 1;

        c = this.descriptor.charAt(index);
        // The class bound is optional: in T::Ljava/lang/Comparable; the character after the first
        // colon is another colon, so only an interface bound is reported.
        if ((c == 'L') || (c == '[') || (c == 'T'))
        {
          index = parseType(this.descriptor, index, signatureWriter.classBound());
        }
        while ((c = this.descriptor.charAt(index++)) == ':')
          index = parseType(this.descriptor, index, signatureWriter
            .interfaceBound());
      }
      while (c != '>');
    } else {
      index = 0;
    }

    if (this.descriptor.charAt(index) == '(') {
      index++;
      while (this.descriptor.charAt(index) != ')') {
        index = parseType(this.descriptor, index, signatureWriter
          .parameterType());
      }
      index = parseType(this.descriptor, index + 1, signatureWriter
        .returnType());
      // Each exception type follows one marker character, which index + 1 skips.
      while (index < endIndex)
        index = parseType(this.descriptor, index + 1, signatureWriter
          .exceptionType());
    }
    else {
      index = parseType(this.descriptor, index, signatureWriter
        .superclassType());
      while (index < endIndex)
        index = parseType(this.descriptor, index, signatureWriter
          .interfaceType());
    }
  }

  public final void readType(SignatureWriter signatureWriter)
  {
    parseType(this.descriptor, 0, signatureWriter);
  }

  private static int parseType(String descriptor, int index, SignatureWriter signatureWriter)
  {
    char c;
    switch (c = descriptor.charAt(index++)) {
    case 'B':
    case 'C':
    case 'D':
    case 'F':
    case 'I':
    case 'J':
    case 'S':
    case 'V':
    case 'Z':
      signatureWriter.baseType(c);
      return index;
    // The type variable name runs to the next ';', which is consumed.
    case 'T':
      int endIndex = descriptor.indexOf(';', index);
      signatureWriter.typeVariable(descriptor.substring(index, endIndex));
      return endIndex + 1;
    case '[':
      return parseType(descriptor, index, signatureWriter.arrayType());
    }

    // class type, possibly with type arguments and inner classes
    int startIndex = index;
    boolean hasSeen = false;
    boolean hasSeenInnerClass = false;

    // The leading class letter was consumed by the switch, so startIndex is the first name
    // character. hasSeen records that the current segment was already reported at '<', so the next
    // '.' or ';' does not report it again. Segments after a '.' are reported as inner classes.
    outer:
    while (true) {
      switch (c = descriptor.charAt(index++))
      {
      case '.':
      case ';':
        if (!hasSeen) {
          String name = descriptor.substring(startIndex, index - 1);
          if (hasSeenInnerClass) {
            signatureWriter.innerClassType(name);
          } else {
            signatureWriter.classType(name);
          }
        }

        // A ';' ends the whole class type, and endTypeArguments is called whether or not type
        // arguments appeared.
        if (c == ';') {
          signatureWriter.endTypeArguments();
          return index;
        }

        startIndex = index;

        hasSeen = false;
        hasSeenInnerClass = true;
        break;
      case '<':
      {
        String name = descriptor.substring(startIndex, index - 1);
        if (hasSeenInnerClass) {
          signatureWriter.innerClassType(name);
        } else {
          signatureWriter.classType(name);
        }

        hasSeen = true;

        while (true) {
          char argChar;
          switch (argChar = descriptor.charAt(index)) {
          case '*':
            ++index;
            signatureWriter.unboundedWildcard();
            break;
          case '+':
          case '-':
            index = parseType(descriptor, index + 1, signatureWriter
              .typeArgument(argChar));
            break;
          // The '>' is not consumed here; the outer loop reads it, matches no case and moves on as
          // it does with ordinary name characters.
          case '>':
            continue outer;
          // Any other character starts an exact type argument, reported with '='.
          default:
            index = parseType(descriptor, index, signatureWriter
              .typeArgument('='));
          }
        }
      }
      }
    }
  }
}
