/*
 * Parses a generic signature string and reports its structure to a SignatureVisitor as a series of
 * callbacks. accept reads class and method signatures: an optional formal type parameter section,
 * then either parameters, a return type and exception types, or a superclass followed by
 * interfaces. acceptAll reads a single type. parseType does the recursive work and returns the
 * index just past the type it consumed, which is where each caller resumes.
 */
package com.talnolio.javarebel;

public class SignatureReader {

    private final String signature;

    public SignatureReader(final String signature) {
        this.signature = signature;
    }

    public void accept(final SignatureVisitor v) {
        String signature = this.signature;
        int len = signature.length();
        int pos;
        char c;

        // Starting at 2 means pos always sits one past a name's first character. For "<T:...",
        // indexOf(':', 2) is 2 and substring(1, 2) gives "T".
        if (signature.charAt(0) == '<') {
            pos = 2;
            do {
                int e = signature.indexOf(':', pos);
                v.visitFormalTypeParameter(signature.substring(pos - 1, e));
                pos = e + 1;
                c = signature.charAt(pos);
                // The class bound may be empty, as in "T::Ljava/lang/Comparable;", which goes
                // straight to the interface bounds.
                if (c == 'L' || c == '[' || c == 'T') {
                    pos = parseType(signature, pos, v.visitClassBound());
                }

                // The first character that is not ':' has already been consumed; it is either '>'
                // or the first character of the next name, which keeps the pos - 1 above correct.
                while ((c = signature.charAt(pos++)) == ':') {
                    pos = parseType(signature, pos, v.visitInterfaceBound());
                }
            } while (c != '>');
        } else {
            pos = 0;
        }

        if (signature.charAt(pos) == '(') {
            ++pos;

            while (signature.charAt(pos) != ')') {
                pos = parseType(signature, pos, v.visitParameterType());
            }

            // pos + 1 skips ')' before the return type and the '^' before each exception type.
            for (pos = parseType(signature, pos + 1, v.visitReturnType()); pos < len; pos =
                    parseType(signature, pos + 1, v.visitExceptionType())) {
                ;
            }
        } else {
            // Without parentheses the signature is a class signature: the first type is the
            // superclass and each remaining type is an interface.
            for (pos = parseType(signature, pos, v.visitSuperclass()); pos < len; pos =
                    parseType(signature, pos, v.visitInterface())) {
                ;
            }
        }

    }

    public void acceptAll(final SignatureVisitor v) {
        parseType(signature, 0, v);
    }

    private static int parseType(final String signature, int pos,
            final SignatureVisitor v) {
        char c;
        int nextStart;
        boolean visited;
        // A single character marks a primitive type, 'T' starts a type variable ending at ';', '['
        // recurses into the component type, and any other character starts a class type.
        switch (c = signature.charAt(pos++)) {
        case 'B':
        case 'C':
        case 'D':
        case 'F':
        case 'I':
        case 'J':
        case 'S':
        case 'V':
        case 'Z':
            v.visitBaseType(c);
            return pos;
        case 'T':
            nextStart = signature.indexOf(';', pos);
            v.visitTypeVariable(signature.substring(pos, nextStart));
            return nextStart + 1;
        case '[':
            return parseType(signature, pos, v.visitArrayType());
        default:
            nextStart = pos;
            visited = false;
            boolean inner = false;

            // Name segments end at '.', ';' or '<', and a '.' begins an inner class segment.
            // visited stops a name already reported at '<' from being reported again at the
            // following '.' or ';'.
            classLoop: while (true) {
                switch (c = signature.charAt(pos++)) {
                case '.':
                case ';':
                    if (!visited) {
                        String name = signature.substring(nextStart, pos - 1);
                        if (inner) {
                            v.visitInnerClassType(name);
                        } else {
                            v.visitClassType(name);
                        }
                    }

                    if (c == ';') {
                        v.visitEnd();
                        return pos;
                    }

                    nextStart = pos;
                    visited = false;
                    inner = true;
                    break;
                case '<':
                    String name = signature.substring(nextStart, pos - 1);
                    if (inner) {
                        v.visitInnerClassType(name);
                    } else {
                        v.visitClassType(name);
                    }

                    visited = true;

                    // type arguments up to the closing '>'
                    while (true) {
                        // This looks ahead without consuming. On '>', classLoop resumes and its
                        // own read consumes the '>' through the default case, so the next
                        // character seen is '.' or ';'.
                        switch (c = signature.charAt(pos)) {
                        case '*':
                            ++pos;
                            v.visitWildcardTypeArgument();
                            break;
                        case '+':
                        case '-':
                            pos = parseType(signature, pos + 1, v.visitTypeArgument(c));
                            break;
                        case '>':
                            continue classLoop;
                        default:
                            pos = parseType(signature, pos, v.visitTypeArgument('='));
                            break;
                        }
                    }
                // Any other character belongs to the current name and is only stepped over.
                default:
                    break;
                }
            }
        }
    }
}
