/*
 * After super.a_2() it emits code that pushes the declaring class (slashes in the recorded name
 * turned to dots), loads local slot 0, which in a static main(String[]) holds the args array, and
 * calls a static main(Class, String[]) on the owner mS.a_6 gives for AgentBootstrap.
 */
package com.talnolio.javarebel;

class MainMethodInjector extends mO {
  final MainMethodDetector adapter;
  
  public MainMethodInjector(MainMethodDetector adapter, mP methodVisitor) {
    super(methodVisitor);
    this.adapter = adapter;
  }
  
  public void a_2() {
    super.a_2();
    
    // push the declaring class
    AccessFlags.emitClassLiteral(mv, MainMethodDetector.getClassName(adapter).replace('/', '.'), "([Ljava/lang/String;)V");
    
    // load arguments 
    mv.b(25, 0);
    
    Class<?> theClass = cachedClass;
    if (null == theClass) { 
      // The class is taken from an empty array's component type and kept in the static field, so
      // later injected methods reuse it.
      theClass = new AgentBootstrap[0].getClass().getComponentType(); 
      cachedClass = theClass; 
    }
    
    // and call the static main hook
    mv.a(184,
                       mS.a_6(theClass),
        "main", "(Ljava/lang/Class;[Ljava/lang/String;)V", false);
    
  }

  static Class cachedClass;

}
