// Stand-in for the JDeveloper platform class oracle.javatools.ui.balloon.BalloonConstraint (no registry serves it); JDeveloper hands in the real one.
// Where a component goes in a balloon.
package oracle.javatools.ui.balloon;

public enum BalloonConstraint {
  HEADER, TEXT
}
