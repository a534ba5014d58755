/*
 * Rebuilds a reloaded Swing frame or component in place and carries its visible state over.
 * refreshIfReloaded picks the path to take. Each refresh method snapshots the subcomponent fields,
 * clears the children, re-runs initialisation on the event dispatch thread and waits for it. It
 * then copies field values and the enabled and visible flags from each old subcomponent into the
 * new one held in the same field. Exceptions in these steps are swallowed, so a refresh copies
 * what it can.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.EventListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class SwingStateCopier {

	public static void refreshIfReloaded(Object anObject) {
		Class c = anObject.getClass();
		// The check uses the origin class of the runtime class, and objects that are neither a
		// JFrame nor a JComponent are ignored.
		if (GetDefiningClass.isReloaded(VersionResolver.getOriginClass(c))) {
			if (anObject instanceof JFrame) {
				refreshFrame((JFrame) anObject);
			} else
			if (anObject instanceof JComponent) {
				refreshComponent((JComponent) anObject);
			}
		}
	}

	public static void refreshComponent(final JComponent component) {

		Class validClass = component.getClass();

		Map<Field, Object> originalComponents = collectComponents(component);

		component.removeAll();

		// The cast needs the component to implement Reloadable, or it throws ClassCastException;
		// the re-init fills again the fields read just before.
		invokeRefreshOnEdt((Reloadable) component, validClass);

		restoreComponents(originalComponents, component);
		
		component.repaint();
	}

	static void refreshFrame(final JFrame frame) {

		Class validClass = frame.getClass();

		Map<Field, Object> originalComponents = collectComponents(frame);

		// Only the content pane's children are removed; the frame's root pane is kept.
		frame.getContentPane().removeAll();

		invokeRefreshOnEdt((Reloadable) frame, validClass);

		restoreComponents(originalComponents, frame);
		
		frame.repaint();
	}
	
	private static void copyFields(Object oldComponent, Object newComponent) {
		// When both sides are the same object, or either is null, there is nothing to copy; the
		// null test also ends recursion into an absent model.
		if (newComponent == oldComponent || newComponent == null || oldComponent == null) return; 
		Class oc = oldComponent.getClass();
		Class nc = newComponent.getClass();
		// The old and new hierarchies are walked in step, and copying happens only at levels that
		// ReferenceComparator.compareClass accepts. The walk stops at the core AWT and Swing base
		// classes, so their internal state is not copied.
		while (oc != Object.class && oc != Component.class && oc != Container.class && oc != JComponent.class) {
			if (ReferenceComparator.compareClass(oc, nc)) {
				for (Field field : oc.getDeclaredFields()) {
					if (isSkippedField(field)) continue;
					try {
						field.setAccessible(true);
						// A field named model in a class whose name starts with java, such as
						// javax.swing.AbstractButton, is copied into rather than replaced, so the
						// new component keeps its own model object but receives the old model's
						// field values.
						if (oc.getName().startsWith("java") && field.getName().equals("model")) {
							copyFields(field.get(oldComponent), field.get(newComponent));						
						} else {
							field.set(newComponent, field.get(oldComponent));
						}
					} catch (Exception ex) {
					}
				}
			}
			oc = oc.getSuperclass();
			nc = nc.getSuperclass();
		}
	}
	
	private static boolean isSkippedField(Field field) {
		Class type = field.getType();
		// Listener fields are skipped so that the new instance keeps the listeners its own
		// initialisation registered; final, transient, static and synthetic fields are skipped as
		// well.
		if (EventListener.class.isAssignableFrom(type)
				|| EventListenerList.class.isAssignableFrom(type)
				|| (field.getModifiers() & (Modifier.FINAL | Modifier.TRANSIENT | Modifier.STATIC | 0x1000 /* synthetic */)) != 0) {
			return true;
		}
		return false;
	}

	/** Stores the current instances of all direct subcomponents. **/
	private static Map<Field, Object> collectComponents(Object obj) throws SecurityException {
		Map<Field, Object> components = new DefaultHashMap();
		// Only fields declared on the runtime class itself are read, not inherited ones.
		for (Field field : obj.getClass().getDeclaredFields()) {
			if (Component.class.isAssignableFrom(field.getType())) {
				try {
					field.setAccessible(true);
					components.put(field, field.get(obj));
				} catch (Exception ex) {
				}
			}
		}
		return components;
	}

	/** Runs the re-initialisation on the EDT and waits for it. **/
	private static void invokeRefreshOnEdt(Reloadable reloadable, Class<?> validClass) {
		try {
			// invokeAndWait blocks until the task ends; an interruption or an exception from the
			// task is dropped, and the restore still runs.
			SwingUtilities.invokeAndWait(new ReloadComponentTask(reloadable, validClass));
		} catch (Exception ex) {
		}
	}
	
	/** Restores the values of original components into the reloaded components. **/
	private static void restoreComponents(Map<Field, Object> originalComponents,  Object root) {
		for (Map.Entry entry : originalComponents.entrySet()) {
			Field field = (Field) entry.getKey();
			try {
				// The same Field now yields the subcomponent the re-init created; if the old or
				// the new value is null, the exception is swallowed and the field keeps what the
				// re-init gave it.
				Component reloadedComponent = (Component) field.get(root);
				Component originalComponent = (Component) entry.getValue();
				copyFields(originalComponent, reloadedComponent);
				reloadedComponent.setEnabled(originalComponent.isEnabled());
				reloadedComponent.setVisible(originalComponent.isVisible());
			} catch (Exception ex) {
			}
		}
	}
}
