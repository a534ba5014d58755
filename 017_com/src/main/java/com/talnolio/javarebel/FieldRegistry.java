/*
 * Keeps one entry per field name, seeded from the given descriptors, and replays them in insertion
 * order through applyTo. A later field replaces an entry only when its static-ness and b_2 match
 * the stored one.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class FieldRegistry {
  private Map fields = new LinkedHashMap(1); 

  public FieldRegistry(Collection fis) {
    FieldDescriptor fi;
    for (Iterator i = fis.iterator(); i.hasNext(); ) {
      fi = (FieldDescriptor)i.next();
      fields.put(fi.getName(), new nk(fi.getAccess(), fi.getName(), fi.getDescriptor(), null, null));
    }
  }

  /**
   * Returns null when no entry has the same key or sameField rejects it. Otherwise b is copied
   * from the stored entry, and LinkedHashMap.put on an existing key keeps the entry's original
   * position.
   */
  nk addField(int fa, String fn, String fd, String fs, Object fv) {
    nk fi = new nk(fa, fn, fd, fs, fv);
    if (sameField(fi)) {
      fi.b = ((nk)fields.get(fi.a)).b;
      fields.put(fi.a, fi);
      return fi;
    }

    return null;
  }

  void applyTo(ClassVisitor v) {
    for (Iterator i = fields.values().iterator(); i.hasNext(); ) {
      nk fi = (nk)i.next();
      fi.a(v);
    } 
  }

  private boolean sameField(nk field) {
    nk old = (nk)fields.get(field.a);
    if (old == null)
      return false;

    return (Modifier.isStatic(field.b) == Modifier.isStatic(old.b)) && (field.b_2.equals(old.b_2));
  }
}
