/*
 * Turns generic signature visits into source-like text: type parameters, bounds, superclass and
 * interfaces, parameter lists, return type and exceptions. Return and exception types are written
 * by child builders that share a StringBuffer with this one; getReturnType and getExceptions read
 * those buffers back, while getDeclaration returns the main one. arrayDims and typeArgCount act as
 * bit stacks: each nested type pushes a bit by doubling, and a set low bit marks an open array or
 * type-argument list to close when that type ends.
 */
package com.talnolio.javarebel;

public class SignatureBuilder
  implements SignatureVisitor
{
  private StringBuffer buffer;
  private boolean isInterface;
  private boolean inTypeParams;
  private boolean inClassBound;
  private boolean inParams;
  private boolean hasInterfaces;
  private StringBuffer returnBuffer;
  private StringBuffer exceptionBuffer;
  private int typeArgCount;
  private int arrayDims;
  private String separator = "";

  public SignatureBuilder(int access) {
    // 0x200 is the interface access flag, which makes visitInterface use extends rather than
    // implements.
    this.isInterface = ((access & 0x200) != 0);
    this.buffer = new StringBuffer();
  }

  /**
   * Child builders for return and exception types write into the given buffer, with every flag and
   * counter at its default.
   */
  private SignatureBuilder(StringBuffer buf) {
    this.buffer = buf;
  }

  public void visitFormalTypeParameter(String name) {
    // The first type parameter opens the angle list, and later ones add a comma.
    this.buffer.append(this.inTypeParams ? ", " : "<").append(name);
    this.inTypeParams = true;
    this.inClassBound = false;
  }

  public SignatureVisitor visitClassBound() {
    this.separator = " extends ";
    pushDimension();
    return this;
  }

  public SignatureVisitor visitInterfaceBound() {
    // Among interface bounds, the first uses extends and later ones a comma.
    this.separator = (this.inClassBound ? ", " : " extends ");
    this.inClassBound = true;
    pushDimension();
    return this;
  }

  public SignatureVisitor visitSuperclass() {
    closeFormalParams();

    this.separator = " extends ";
    pushDimension();
    return this;
  }

  public SignatureVisitor visitInterface() {
    // The first interface gets implements, or extends when the visited type is an interface; later
    // ones get a comma.
    this.separator = (this.hasInterfaces ? ", " : this.isInterface ? " extends " : " implements ");

    this.hasInterfaces = true;
    pushDimension();
    return this;
  }

  public SignatureVisitor visitParameter() {
    closeFormalParams();

    // The first parameter opens the parenthesis, and later ones are comma-separated.
    if (!this.inParams) {
      this.inParams = true;
      this.buffer.append('(');
    } else {
      this.buffer.append(", ");
    }
    pushDimension();
    return this;
  }

  public SignatureVisitor visitReturnType() {
    closeFormalParams();

    // A method with no parameters still gets (); the return type then goes to its own buffer.
    if (!this.inParams)
      this.buffer.append('(');
    else {
      this.inParams = false;
    }
    this.buffer.append(')');
    this.returnBuffer = new StringBuffer();
    return new SignatureBuilder(this.returnBuffer);
  }

  public SignatureVisitor visitExceptionType() {
    if (this.exceptionBuffer == null)
      this.exceptionBuffer = new StringBuffer();
    else {
      // Several exceptions are joined with commas in the one shared buffer.
      this.exceptionBuffer.append(", ");
    }
    return new SignatureBuilder(this.exceptionBuffer);
  }

  public void visitBaseType(char descriptor) {
    switch (descriptor) {
    case 'V':
      this.buffer.append("void");
      break;
    case 'B':
      this.buffer.append("byte");
      break;
    case 'J':
      this.buffer.append("long");
      break;
    case 'Z':
      this.buffer.append("boolean");
      break;
    case 'I':
      this.buffer.append("int");
      break;
    case 'S':
      this.buffer.append("short");
      break;
    case 'C':
      this.buffer.append("char");
      break;
    case 'F':
      this.buffer.append("float");
      break;
    // Any letter not listed above falls through to double.
    default:
      this.buffer.append("double");
    }
    endArray();
  }

  public void visitTypeVariable(String name) {
    this.buffer.append(name);
    endArray();
  }

  public SignatureVisitor visitArrayType() {
    pushDimension();
    // Sets the low bit so endArray appends [] when the element type finishes; for example, int[][]
    // leaves binary 11 and prints two pairs.
    this.arrayDims |= 1;
    return this;
  }

  public void visitClassType(String name) {
    // Object is dropped, as in a bare bound, unless it sits inside an open type-argument list or a
    // parameter list.
    if (!"java/lang/Object".equals(name)) {
      this.buffer.append(this.separator).append(name.replace('/', '.'));
    }
    else {
      boolean needObjectClass = this.typeArgCount % 2 != 0 || this.inParams;

      if (needObjectClass) {
        this.buffer.append(this.separator).append(name.replace('/', '.'));
      }
    }

    this.separator = "";
    // Pushes a cleared bit for this type's own argument list; the first type argument sets it.
    this.typeArgCount *= 2;
  }

  public void visitInnerClassType(String name) {
    // Closes the outer type's argument list before appending .Inner, as in Outer<T>.Inner.
    if (this.typeArgCount % 2 != 0) {
      this.buffer.append('>');
    }
    this.typeArgCount /= 2;
    this.buffer.append('.');
    this.buffer.append(this.separator).append(name.replace('/', '.'));
    this.separator = "";
    this.typeArgCount *= 2;
  }

  public void visitTypeArgument()
  {
    // An even count means no list is open at this level yet, so this argument opens one.
    if (this.typeArgCount % 2 == 0) {
      this.typeArgCount += 1;
      this.buffer.append('<');
    } else {
      this.buffer.append(", ");
    }
    this.buffer.append('?');
  }

  public SignatureVisitor visitTypeArgumentBounded(char wildcard)
  {
    if (this.typeArgCount % 2 == 0) {
      this.typeArgCount += 1;
      this.buffer.append('<');
    } else {
      this.buffer.append(", ");
    }
    if (wildcard == '+')
      this.buffer.append("? extends ");
    else if (wildcard == '-') {
      this.buffer.append("? super ");
    }
    pushDimension();
    return this;
  }

  public void endTypeArguments()
  {
    // Pops this type's bit, closing its argument list if one was opened, then pops the array
    // level.
    if (this.typeArgCount % 2 != 0) {
      this.buffer.append('>');
    }
    this.typeArgCount /= 2;
    endArray();
  }

  public String getDeclaration() {
    return this.buffer.toString();
  }

  public String getReturnType() {
    return this.returnBuffer == null ? null : this.returnBuffer.toString();
  }

  public String getExceptions() {
    return this.exceptionBuffer == null ? null : this.exceptionBuffer.toString();
  }

  private void closeFormalParams() {
    if (this.inTypeParams) {
      this.buffer.append('>');
      this.inTypeParams = false;
    }
  }

  private void pushDimension() {
    // Doubling pushes a cleared bit; visitArrayType then sets it.
    this.arrayDims *= 2;
  }

  private void endArray() {
    // An odd value closes all trailing set bits at once, one [] each; an even value just pops one
    // level.
    if (this.arrayDims % 2 != 0)
      while (this.arrayDims % 2 != 0) {
        this.arrayDims /= 2;
        this.buffer.append("[]");
      } 
    else
      this.arrayDims /= 2;
  }
}
