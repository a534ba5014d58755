/*
 * A tree of diagnostics nodes, each holding an id, an ordered list of string values and an ordered
 * list of child nodes. The typed constructors turn numbers into text so every value is stored as a
 * String. Nodes are built by adding values and children, then read back by id lookup or rendered
 * recursively through toString. The class is Serializable, so a whole tree can be serialized
 * together with its children.
 */
package org.zeroturnaround.javarebel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Tree of named diagnostics values.
 */
public class DiagnosticsInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String id;
  private final List<DiagnosticsInfo> children = new ArrayList<DiagnosticsInfo>();
  private final List<String> values = new ArrayList<String>();
  
  public DiagnosticsInfo(String id, String value) {
    this(id);
    addValue(value);
  }
  
  /**
   * String.valueOf(Object) stores the text "null" for a null Number instead of a null entry.
   */
  public DiagnosticsInfo(String id, Number value) {
    this(id);
    addValue(String.valueOf(value));
  }
  
  public DiagnosticsInfo(String id, int value) {
    this(id);
    addValue(String.valueOf(value));
  }

  public DiagnosticsInfo(String id, long value) {
    this(id);
    addValue(Long.toString(value));
  }
  
  public DiagnosticsInfo(String id, double value) {
    this(id);
    addValue(String.valueOf(value));
  }
  
  public DiagnosticsInfo(String id, Collection<DiagnosticsInfo> children) {
    this(id);
    getChildren().addAll(children);
  }
  
  public DiagnosticsInfo(String id, DiagnosticsInfo child) {
    this(id);
    getChildren().add(child);
  }
    
  public DiagnosticsInfo(String id) {
    this.id = id;
  }
  
  public String getId() {
    return id;
  }
  
  /**
   * Returns only the first value added, or null when no value was ever added.
   */
  public String getValue() {
    if (values.size() > 0) {
      return values.get(0);
    }
    
    return null;
  }
  
  /**
   * Adds a value to the list of values.
   */
  public void addValue(String value) {
    values.add(value);
  }
  
  /**
   * Returns the live internal list, so changes made through it alter this node and its toString
   * output.
   */
  public List<String> getValues() {
    return values;
  }

  public List<DiagnosticsInfo> getChildren() {
    return children;
  }
  
  public void addChild(DiagnosticsInfo child) {
    if (child != null) {
      children.add(child);
    }
  }
  
  public void addChildren(List<DiagnosticsInfo> children) {
    if (children != null) {
      this.children.addAll(children);
    }
  }

  /**
   * Linear search in insertion order: the first child with an equal id wins, and null means no
   * match.
   */
  public DiagnosticsInfo getChild(String id) {
    for (DiagnosticsInfo child : children) {
      if (child.id.equals(id)) {
        return child;
      }
    }
    
    return null;
  }
  
  @Override
  public String toString() {
    // For id "a" with values x and y and one child "b" with value z, this builds "{a,  values =
    // [x,y], children = [({b,  values = [z]})]}", with each child rendered recursively inside
    // parentheses.
    StringBuilder sb = new StringBuilder("{");
    sb.append(id);

    if (getValues().size() > 0) {
      boolean first = true;
      sb.append(", ").append(" values = [");
      for (String value : getValues()) {
        if (first == false) {
          sb.append(",");
        }
    
        sb.append(value);
        first = false;
      }
      sb.append("]");
    }
    
    if (getChildren().size() > 0) {
      boolean first = true;
      sb.append(",").append(" children = [");
      
      for (DiagnosticsInfo child : getChildren()) {
        if (first == false) {
          sb.append(",");
        }
        
        sb.append("(");
        sb.append(child);
        sb.append(")");
        first = false;
      }
      sb.append("]");
    }
    
    sb.append("}");
    return sb.toString();
  }

}
