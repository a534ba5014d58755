/*
 * Restores the state of a Swing component or frame whose class has been reloaded. Both refresh
 * paths snapshot the fields that hold components, clear the children, run the refresh on the event
 * dispatch thread and wait for it, copy each old child's fields and its enabled and visible flags
 * onto what the same field holds afterwards, and repaint. Reflection failures and refresh errors
 * are caught and dropped, so a refresh can finish partly.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

import com.talnolio.GetDefiningClass;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class ComponentReloader {

    public static void handle(Object comp) {
        // Nothing happens unless the origin class is reported as reloaded; objects that are
        // neither a JFrame nor a JComponent are ignored.
        if (GetDefiningClass.isReloaded(VersionUtils.getOriginClass(comp.getClass()))) {
            if (comp instanceof JFrame) {
                refreshFrame((JFrame) comp);
            }
            else if (comp instanceof JComponent) {
                refreshComponent((JComponent) comp);
            }
        }
    }

    public static void refreshComponent(JComponent component) {
        Class componentClass = component.getClass();
        // The snapshot is taken before removeAll so the old children stay reachable through the
        // map.
        Map<Field, Object> compMap = snapshotComponents(component);
        component.removeAll();
        // Throws ClassCastException if the component's class does not implement Reloadable.
        invokeRefresh((Reloadable) (Object) component, componentClass);
        restoreComponents(compMap, component);
        component.repaint();
    }

    static void refreshFrame(JFrame comp) {
        Class componentClass = comp.getClass();
        Map<Field, Object> components = snapshotComponents(comp);
        comp.getContentPane().removeAll();
        invokeRefresh((Reloadable) (Object) comp, componentClass);
        restoreComponents(components, comp);
        comp.repaint();
    }

    private static void copyFields(Object from, Object to) {
        // These checks cover fields that held no component and the case of copying an object onto
        // itself.
        if (to == from || to == null || from == null) return;

        Class fromClass = from.getClass();
        Class toClass = to.getClass();
        // Both class chains are walked one level at a time, so fields are copied only between
        // classes at the same depth; Object and the AWT and Swing base classes stop the walk.
        while (fromClass != Object.class && fromClass != Component.class && fromClass != Container.class && fromClass != JComponent.class) {
            if (ReloadComparator.compareClass(fromClass, toClass)) {
                Field[] fromFields = fromClass.getDeclaredFields();
                for (int i = 0; i < fromFields.length; i++) {
                    Field fromField = fromFields[i];
                    if (isSkippedField(fromField)) continue;
                    try {
                        fromField.setAccessible(true);
                        // This is a plain prefix test, so javax.swing classes count too; their
                        // model is not shared, and its fields are copied instead.
                        if (fromClass.getName().startsWith("java") && fromField.getName().equals("model")) {
                            // for JDK classes the model's fields are copied instead of the model reference
                            Object modelFrom = fromField.get(from);
                            Object modelTo = fromField.get(to);
                            copyFields(modelFrom, modelTo);
                            continue;
                        }
                        fromField.set(to, fromField.get(from));
                    }
                    catch (Exception e) {
                        // ignore
                    }
                }
            }
            fromClass = fromClass.getSuperclass();
            toClass = toClass.getSuperclass();
        }
    }

    private static boolean isSkippedField(Field field) {
        Class type = field.getType();
        // Skipping listener fields leaves the new object's handlers in place; for example, an
        // ActionListener field is never copied.
        if (EventListener.class.isAssignableFrom(type) || EventListenerList.class.isAssignableFrom(type)) return true;

        int mods = field.getModifiers();
        return (mods & Modifier.FINAL) != 0
                || (mods & Modifier.STATIC) != 0
                || (mods & 0x1000) != 0 // synthetic
                || (mods & Modifier.TRANSIENT) != 0;
    }

    private static Map<Field, Object> snapshotComponents(Object component) throws SecurityException {
        Map<Field, Object> map = new HashMap<>();

        // Only fields declared by the runtime class are read, not inherited ones; setAccessible
        // stays set on these Field objects for restoreComponents.
        Field[] fields = component.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Class fieldClass = field.getType();
            if (Component.class.isAssignableFrom(fieldClass)) {
                try {
                    field.setAccessible(true);
                    Object fieldValue = field.get(component);
                    map.put(field, fieldValue);
                }
                catch (Exception e) {
                }
            }
        }

        return map;
    }

    private static void invokeRefresh(Reloadable robj, Class componentClass) {
        try {
            // Blocks until the task has run on the event dispatch thread; interruption and
            // exceptions from the task are dropped.
            SwingUtilities.invokeAndWait(new RefreshTask(robj, componentClass));
        }
        catch (Exception e1) {
            // ignore
        }
    }

    private static void restoreComponents(Map<Field, Object> components, Object newComponent) {
        Iterator<Entry<Field, Object>> iterator = components.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Field, Object> entry = iterator.next();
            Field field = (Field) entry.getKey();
            try {
                // Each child is matched by field on the refreshed object; a null old or new value
                // throws inside the try, and that entry is skipped.
                Component newFieldValue = (Component) field.get(newComponent);
                Component oldFieldValue = (Component) entry.getValue();
                copyFields(oldFieldValue, newFieldValue);
                newFieldValue.setEnabled(oldFieldValue.isEnabled());
                newFieldValue.setVisible(oldFieldValue.isVisible());
            }
            catch (Exception e) {
                // ignore
            }
        }
    }
}
