/*
 * Renders a generic signature as Java-like source text, appending to one StringBuffer as
 * SignatureVisitor events arrive; getDescriptor reads the result. Two integers act as bit stacks.
 * typeDepth gets one bit per class type, set once its '<' is written, and arrayDims gets one bit
 * per nesting level, set for array levels. Type arguments and exception types are written by child
 * writers into argsBuffer or throwsBuffer.
 */
package com.talnolio.javarebel;

public final class SignatureWriter
  extends SignatureVisitor
{
  private final StringBuffer buffer;
  private boolean isInterface;
  private boolean inTypeArgs;
  private boolean hasBound;
  private boolean inParams;
  private boolean hasInterface;
  private StringBuffer throwsBuffer;
  private StringBuffer argsBuffer;
  private int typeDepth;
  private int arrayDims;
  private String separator = "";
  
  public SignatureWriter(int access) {
    super(327680);
    // Only this constructor reads access. isInterface, taken from bit 0x200, makes
    // visitInterfaceType write " extends " instead of " implements ".
    this.isInterface = ((access & 0x200) != 0);
    this.buffer = new StringBuffer();
  }
  
  /**
   * A child writer appends into its parent's buffer, starting with every flag false and both
   * stacks at zero.
   */
  private SignatureWriter(StringBuffer buffer) {
    super(327680);
    this.buffer = buffer;
  }
  
  public void appendTypeArgName(String name)
  {
    // The first formal type parameter opens "<" and later ones add ", ". closeTypeArgs writes the
    // matching '>'.
    this.buffer.append(this.inTypeArgs ? ", " : "<").append(name);
    this.inTypeArgs = true;
    this.hasBound = false;
  }
  
  public SignatureVisitor visitSuperclass()
  {
    this.separator = " extends ";
    
    pushDepth();
    return this;
  }
  
  public SignatureVisitor visitInterfaceBound()
  {
    this.separator = (this.hasBound ? ", " : " extends ");
    this.hasBound = true;
    
    pushDepth();
    return this;
  }
  
  public SignatureVisitor visitReturnType()
  {
    closeTypeArgs();
    this.separator = " extends ";
    
    pushDepth();
    return this;
  }
  
  public SignatureVisitor visitInterfaceType()
  {
    this.separator = (this.hasInterface ? ", " : this.isInterface ? " extends " : " implements ");
    this.hasInterface = true;
    
    pushDepth();
    return this;
  }
  

  public SignatureVisitor visitParameterType()
  {
    closeTypeArgs();
    if (this.inParams) {
      this.buffer.append(", ");
    } else {
      this.inParams = true;
      this.buffer.append('(');
    }
    
    pushDepth();
    return this;
  }
  
  public SignatureVisitor visitExceptionType()
  {
    closeTypeArgs();
    // Closes the parameter list before the exceptions: an open list gets its ')', and a method
    // without parameters gets "()". The exception type itself goes to a child writer over a new
    // throwsBuffer.
    if (this.inParams) {
      this.inParams = false;
    } else {
      this.buffer.append('(');
    }
    this.buffer.append(')');
    
    this.throwsBuffer = new StringBuffer();
    return new SignatureWriter(this.throwsBuffer);
  }
  
  public SignatureVisitor visitArgumentType()
  {
    if (this.argsBuffer == null) {
      this.argsBuffer = new StringBuffer();
    } else {
      this.argsBuffer.append(", ");
    }
    return new SignatureWriter(this.argsBuffer);
  }
  
  public void visitBaseType(char descriptor)
  {
    switch (descriptor) {
    case 'B': 
      this.buffer.append("byte");
      break;
    case 'C': 
      this.buffer.append("char");
      break;
    case 'F': 
      this.buffer.append("float");
      break;
    case 'I': 
      this.buffer.append("int");
      break;
    case 'J': 
      this.buffer.append("long");
      break;
    case 'S': 
      this.buffer.append("short");
      break;
    case 'V': 
      this.buffer.append("void");
      break;
    case 'Z': 
      this.buffer.append("boolean");
      break;
    // Every descriptor not listed, including 'D', prints "double".
    default: 
      this.buffer.append("double");
    }
    
    popArrayDims();
  }
  
  public void visitTypeVariable(String name)
  {
    this.buffer.append(name);
    popArrayDims();
  }
  
  public SignatureVisitor visitArrayType()
  {
    pushDepth();
    this.arrayDims |= 0x1;
    return this;
  }
  
  public void visitClassType(String name)
  {
    boolean needsCast = true;
    if ("java/lang/Object".equals(name)) {
      // Object is written only inside an open type argument list (odd typeDepth) or among
      // parameters. The separator is cleared either way, so " extends Object" disappears entirely.
      needsCast = (this.typeDepth % 2 != 0) || (this.inParams);
    }
    if (needsCast) {
      this.buffer.append(this.separator).append(name.replace('/', '.'));
    }
    this.separator = "";
    // Pushes a zero bit that visitTypeArgument sets when it writes '<'. Example, List with
    // argument String: typeDepth goes 0, then 1 after '<', then 2 for String, then back to 1 at
    // String's endTypeArgs; List's endTypeArgs sees an odd value and writes '>', giving
    // java.util.List<java.lang.String>.
    this.typeDepth *= 2;
  }
  
  public void visitInnerClassType(String name)
  {
    if (this.typeDepth % 2 != 0) {
      this.buffer.append('>');
    }
    // Closes the outer type's argument list, then replaces its bit with a fresh zero bit for the
    // inner class.
    this.typeDepth /= 2;
    this.buffer.append('.');
    this.buffer.append(this.separator).append(name.replace('/', '.'));
    this.separator = "";
    this.typeDepth *= 2;
  }
  
  public void visitTypeArgument()
  {
    if (this.typeDepth % 2 == 0) {
      this.typeDepth += 1;
      this.buffer.append('<');
    } else {
      this.buffer.append(", ");
    }
    this.buffer.append('?');
  }
  
  public SignatureVisitor visitTypeArgument(char wildcard)
  {
    if (this.typeDepth % 2 == 0) {
      this.typeDepth += 1;
      this.buffer.append('<');
    } else {
      this.buffer.append(", ");
    }
    if (wildcard == '+') {
      this.buffer.append("? extends ");
    } else if (wildcard == '-') {
      this.buffer.append("? super ");
    }
    
    pushDepth();
    return this;
  }
  
  public void endTypeArgs()
  {
    if (this.typeDepth % 2 != 0) {
      this.buffer.append('>');
    }
    
    this.typeDepth /= 2;
    
    popArrayDims();
  }
  
  public String getDescriptor()
  {
    return this.buffer.toString();
  }
  
  private void closeTypeArgs() {
    if (this.inTypeArgs) {
      this.buffer.append('>');
      this.inTypeArgs = false;
    }
  }
  
  // arrayDims is a bit stack: one bit per nesting level, set when that level is an array
  private void pushDepth() {
    this.arrayDims *= 2;
  }
  
  /**
   * Example for String[][]: two visitArrayType calls leave the low bits at 11, and the element's
   * pop clears both, appending "[]" twice. A non-array level just drops its zero bit.
   */
  private void popArrayDims() {
    if (this.arrayDims % 2 == 0) {
      this.arrayDims /= 2;
    } else {
      while (this.arrayDims % 2 != 0) {
        this.arrayDims /= 2;
        this.buffer.append("[]");
      }
    }
  }
}
