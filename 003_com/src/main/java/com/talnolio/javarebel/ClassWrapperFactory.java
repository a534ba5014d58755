/*
 * Transformer that wraps each downstream visitor in a ProxyClassWriter carrying the name and
 * runtime given at construction.
 */
package com.talnolio.javarebel;

class ClassWrapperFactory implements ClassTransformer
{
  private final String name;
  private final RebelRuntime context;

  ClassWrapperFactory(RebelRuntime context, String name)
  {
    this.context = context;
    this.name = name;
  }

  public ClassVisitor wrap(ClassVisitor downstream)
  {
    return new ProxyClassWriter(downstream, name, context);
  }
}
