// Stand-in for the JDeveloper platform class oracle.ide.Addin (no registry serves it); JDeveloper hands in the real one.
// An extension's start-up class: the IDE creates it and calls initialize once.
package oracle.ide;

public interface Addin {
  void initialize();
}
