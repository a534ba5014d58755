/*
 * Refreshes a JFrame or JComponent whose class has been reloaded. Fields holding Components are
 * snapshotted and the children removed. The reload then runs on the Swing event thread, and the
 * caller blocks until it ends. State is then copied from each old child into whatever its field
 * now holds, and the holder is repainted.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.IdentityFacade;
import com.talnolio.jrebelbase.facade.VersionFacade;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.EventListener;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Special treatment reloading Swing components.
 */
public class SwingComponentReloader {
  public static void handle(Object obj) {
    if (VmAccess.isReloaded(VersionFacade.getOriginClass(obj.getClass()))) {
      if (obj instanceof JFrame) {
        reloadFrame((JFrame) obj);
      } else if (obj instanceof JComponent) {
        reloadComponent((JComponent) obj);
      }
    }
  }

  public static void reloadComponent(JComponent comp) {
    Class cls = comp.getClass();
    // The snapshot must come before removeAll and the reload, since restoreComponents treats each
    // field's later value as the new child.
    Map<Field, Object> snapshot = snapshotComponents(comp);
    comp.removeAll();
    // comp must implement VersionedBase, or this cast throws. It goes through Object because
    // JComponent is no VersionedBase at compile time.
    reloadOnEventThread((VersionedBase) (Object) comp, cls);
    restoreComponents(snapshot, comp);
    comp.repaint();
  }

  static void reloadFrame(JFrame frame) {
    Class cls = frame.getClass();

    Map<Field, Object> snapshot = snapshotComponents(frame);
    frame.getContentPane().removeAll();

    reloadOnEventThread((VersionedBase) (Object) frame, cls);
    restoreComponents(snapshot, frame);

    frame.repaint();
  }

  private static void copyFields(Object src, Object dest) {
    // The same object, or a null on either side, means nothing to copy.
    if (dest == src || dest == null || src == null) {
      return;
    }

    Class srcCls = src.getClass();
    Class destCls = dest.getClass();

    // Walks both hierarchies in step and stops at Object or the AWT and Swing base classes, so
    // their own fields are never copied.
    while (srcCls != Object.class && srcCls != Component.class && srcCls != Container.class && srcCls != JComponent.class) {
      // Fields are copied only at levels where IdentityFacade.compareClass says the two classes
      // match.
      if (IdentityFacade.compareClass(srcCls, destCls)) {
        java.lang.reflect.Field[] fields = srcCls.getDeclaredFields();
        for (java.lang.reflect.Field field : fields) {
          if (isSkippedField(field)) {
            continue;
          }

          try {
            field.setAccessible(true);
            // For a field named model in a class whose name starts with java, the model's fields
            // are copied recursively instead of replacing the new model object.
            if (srcCls.getName().startsWith("java") && field.getName().equals("model")) {
              copyFields(field.get(src), field.get(dest));
            } else {
              field.set(dest, field.get(src));
            }
          } catch (Exception e) {
            // couldn't transfer a field. Meh, it's not updated then.
          }
        }
      }
      srcCls = srcCls.getSuperclass();
      destCls = destCls.getSuperclass();
    }
  }

  private static boolean isSkippedField(Field field) {
    Class<?> fieldType = field.getType();
    // 0x1098 combines Modifier.STATIC (0x8), FINAL (0x10), TRANSIENT (0x80) and SYNTHETIC
    // (0x1000).
    return (    // skip event listeners
               ( EventListener.class.isAssignableFrom(fieldType) )
            || ( EventListenerList.class.isAssignableFrom(fieldType) )
            // skip static, final, transient and synthetic fields
            || ((field.getModifiers() & 0x1098) != 0));
  }

  private static Map<Field, Object> snapshotComponents(Object holder) throws SecurityException {
    // Only the holder class's own declared fields are scanned, so inherited Component fields are
    // not captured; fields that cannot be read are left out.
    Map<Field, Object> result = new IdentityWeakMap<Field, Object>();
    for (java.lang.reflect.Field field : holder.getClass().getDeclaredFields()) {
      if (Component.class.isAssignableFrom(field.getType())) {
        try {
          field.setAccessible(true);
          result.put(field, field.get(holder));
        } catch (Exception e) {
          continue;
        }
      }
    }
    return result;
  }

  private static void reloadOnEventThread(VersionedBase obj, Class<?> cls) {
    try {
      // Exceptions from invokeAndWait, including interruption or a failure inside the task, are
      // dropped, and restoration proceeds anyway.
      SwingUtilities.invokeAndWait(new ReloadTask2(obj, cls));
    } catch (Exception e) {

    } 
  }

  private static void restoreComponents(Map<Field, Object> comps, Object holder) {
    Set<Entry<Field, Object>> entrySet = comps.entrySet();

    for (Entry<Field, Object> entry : entrySet) {
      Field field = entry.getKey();
      try {
        // A null old or new value, or one that is not a Component, throws here or below, and only
        // that field's restore is skipped.
        Component newComponent = (Component) field.get(holder);
        Component oldComponent = (Component) entry.getValue();

        copyFields(oldComponent, newComponent);
        // Enabled and visible are set explicitly because copyFields never reaches the Component
        // class level.
        newComponent.setEnabled(oldComponent.isEnabled());
        newComponent.setVisible(oldComponent.isVisible());
        
      } catch (Exception e) {
      }
    }

  }
}
