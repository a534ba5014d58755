package org.zeroturnaround.jrebel.jaxb.endorsed.reload;

import com.sun.xml.bind.v2.runtime.JAXBContextImpl;
import com.sun.xml.bind.v2.runtime.JaxBeanInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/**
 * A reloader class which subscribes to change notification from ReloaderFactory
 * to reinitialize context when some dependent class changes.
 * <p>
 * Fashion in which it reinitializes is following:
 * <ul>
 * <li>JAXBContextFactory is bound to JAXB-context at creation time and allows
 * to create new instances of them with new classes</li>
 * <li>When change of a class occurs which has registered JAXBContext - new
 * instance is created using JAXBContextFactory</li>
 * <li>All non-static fields are updated from new context object to old one (which
 * rebinds it to new classes)</li>
 * </ul>
 */
public class JaxbContextReloader implements ClassEventListener {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

	private final JrContext jrContext;
	private volatile JaxbContextFactory contextFactory;
	private List<Field> updatableFields;
	private Field typeMapField;
	private volatile boolean reloadHappened;
	/**
	 * Set only while rebuild() builds a temporary context on this thread, so contextCreated does
	 * not attach a factory to it.
	 */
	private final static ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();
 private final ReRunThrottler throttler = new ReRunThrottler();
 
	/**
	 * Registered through a weak reference, so the listener registration alone does not keep this
	 * reloader reachable.
	 */
	private JaxbContextReloader(JrContext context) {
		jrContext = context;
		ReloaderFactory.getInstance().addClassReloadListener(new WeakReference<ClassEventListener>(this));
    if (log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this)
          + "' '" + MiscUtil.identityToString(context) + "'");
    }
	}

	/**
	 * Returns null for contexts that do not implement JrContext.
	 */
	public static JaxbContextReloader create(Object context) {
		if (context instanceof JrContext) {
			JrContext jrContext = (JrContext) context;
			return new JaxbContextReloader(jrContext);
		} else {
			return null;
		}
	}

	/**
	 * Saves the constructor arguments so the same construction can be repeated on reload.
	 */
	public static void contextCreated(Object context, Object[] constructorArgs) {

		if (reloading.get() != null) {
			return;
		}

		if (context instanceof JrContext) {
			JrContext jrContext = (JrContext) context;
			JaxbContextFactory factory = new JaxbContextFactory(constructorArgs);
			jrContext.jrGetReloader().setJaxbContextFactory(factory);
		}
	}

	private void setJaxbContextFactory(JaxbContextFactory contextFactory) {
		this.contextFactory = contextFactory;
	}

	/**
	 * Builds a fresh context from the saved arguments, then copies its state into the live one.
	 * The thread flag is cleared even when building fails.
	 */
	private void rebuild() throws Exception {

		reloading.set(Boolean.TRUE);
		try {
			JAXBContextImpl tempContext = this.contextFactory.buildContext();
			updateFields(tempContext);
		} finally {
			reloading.set(null);
		}

	}

	/**
	 * Computed once. Statics and __reloader are excluded, so the live context keeps this reloader
	 * after fields are copied.
	 */
	private synchronized List<Field> getUpdateableFields() {
		if (updatableFields == null) {
			Field[] fields = JAXBContextImpl.class.getDeclaredFields();
			updatableFields = new ArrayList<Field>(fields.length);
			for (Field field : fields) {
				// we don't like static fields
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}

				// this is not real context field
				if ("__reloader".equals(field.getName())) {
					continue;
				}
				field.setAccessible(true);
				updatableFields.add(field);
			}
		}
		return updatableFields;
	}

	private void updateFields(JAXBContextImpl newContext) throws Exception {

		List<Field> fields = getUpdateableFields();
		for (Field field : fields) {
			// this will replace old context with fields from the new one
			Object newValue = field.get(newContext);
			field.set(jrContext, newValue);
		}
	}

	private synchronized Field getTypeMapField() throws Exception {
		if (typeMapField == null) {
			typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
			typeMapField.setAccessible(true);
		}
		return typeMapField;
	}

	/**
	 * Runs at most once per throttle window. Asks JRebel to check every type bound in the context
	 * before reloadHappened is read.
	 */
	private void flushClassReloads() throws Exception {

		// If throttler is throttling skip this run
		if (throttler.shouldThrottle()) {
			return;
		}

		log.trace("Buffer has expired, gonna check JAXB classes for changes");

		// typeMap is read reflectively; each value is cast to JaxBeanInfo to reach its bound
		// class.
		HashMap<?, ?> typeMap = (HashMap<?, ?>) getTypeMapField().get(jrContext);
		for (Object jaxBeanInfo : typeMap.values()) {
			Class<?> jaxbType = ((JaxBeanInfo<?>) jaxBeanInfo).jaxbType;
			ReloaderFactory.getInstance().checkAndReload(jaxbType);
		}

	}

	/**
	 * Does nothing until contextCreated has stored a factory. The flag is cleared before
	 * rebuilding, so an event during the rebuild marks the context dirty again. A failed rebuild
	 * waits for the next event.
	 */
	public void checkAndReload() throws Exception {
		if (contextFactory == null) {
			return;
		}

		flushClassReloads();

		if (reloadHappened) {
			log.info("Rebuilding context '" + MiscUtil.identityToString(jrContext) + "'");
			reloadHappened = false;
			long millis = System.currentTimeMillis();
			rebuild();
			log.info("Rebuilding context finished '" + MiscUtil.identityToString(jrContext) + "' took " + (System.currentTimeMillis() - millis) + " ms");
		}
	}

	/**
	 * Only marks the context dirty when the class is in a bean class hierarchy; the rebuild itself
	 * waits for checkAndReload.
	 */
	public void onClassEvent(int eventType, Class<?> clazz) {
	  // JRebel got applied but JAXB-context is not configured yet
	  if (jrContext == null || contextFactory == null) {
	    return;
	  }
		Set<Class<?>> currentClasses = ReloaderUtil.getReloadableClassHierarchies(jrContext.jrGetBeanClasses());
		// hm this might not work as expected because nested context classes may
		// change
		if (currentClasses.contains(clazz)) {
	    if (log.isTraceEnabled()) {
	      log.trace("Marked context dirty '" + MiscUtil.identityToString(this)
	          + "' context: " + MiscUtil.identityToString(jrContext)
	          + " with classes: " + currentClasses);
      }
  		this.reloadHappened = true;
		}
	}

	public int priority() {
		return PRIORITY_DEFAULT;
	}
}
