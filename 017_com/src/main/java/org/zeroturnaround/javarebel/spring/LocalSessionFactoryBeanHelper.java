/*
 * Builds a path analyzer and a duplicate-resource filter for a class loader, and keeps a
 * per-thread stack of active filters that accept consults. createPathAnalyzer classifies
 * resources, its failed flag selects which filter createDuplicateResourceFilter returns, and
 * callers push that filter, check files through accept, then pop.
 */
package org.zeroturnaround.javarebel.spring;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.util.ThreadLocalStack;

public class LocalSessionFactoryBeanHelper {

private static final Logger log = LoggerFactory.getLogger("Hibernate");

	public static JrResource[] convertToJrResource(Object[] array) {
		// Casts each element, so an element that is not a JrResource throws ClassCastException.
		JrResource[] jrArray = new JrResource[array.length];
		for (int i = 0; i < array.length; i++) {
			jrArray[i] = (JrResource) array[i];
		}
		return jrArray;
	}

	public static LocalSessionFactoryBeanHelper$PathAnalyzer createPathAnalyzer(Object[] array, ClassLoader classLoader) {
		return createPathAnalyzer(convertToJrResource(array), classLoader);
	}

	public static LocalSessionFactoryBeanHelper$PathAnalyzer createPathAnalyzer(JrResource[] array, ClassLoader classLoader) {
		Set s = new HashSet();
		Set transparentPaths = new HashSet();
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof RebelUrlResource) {
				RebelUrlResource r = (RebelUrlResource) array[i];
				// Only RebelUrlResource entries contribute paths to look up as transparent
				// resources.
				transparentPaths.add(r.jrGetPath());
			}
		}

		Set nonRebelResources = new HashSet();
		for (Iterator iter = transparentPaths.iterator(); iter.hasNext();) {
			String transPath = (String) iter.next();
			Enumeration transParents = IntegrationFactory.getInstance().getTransparentResources(classLoader, transPath);
			while (transParents.hasMoreElements()) {
				URL url = (URL) transParents.nextElement();
				for (int i = 0; i < array.length; i++) {
					try {
						// An exception from getURL is logged and that entry is skipped, leaving it
						// in the rebel set.
						if (array[i].getURL().equals(url))
						{
							nonRebelResources.add(array[i]);
							log.info("{} marking path as non-rebel path for duplicate resource filtering :{} ",MiscUtil.identityToString( classLoader),url);
						}
					}
					catch (Exception e) {
						log.error(e);
					}
				}
			}
		}
		// Example: array [R, U] with R a RebelUrlResource whose path maps to U's URL; U is marked
		// non-rebel, s = {R}, and the analyzer sorts R before U.
		s.addAll(Arrays.asList(array));
		s.removeAll(nonRebelResources);
		boolean failed = false;
		// Filtering is marked failed when no transparent paths exist or when every resource was
		// marked non-rebel.
		if (!s.isEmpty() && !transparentPaths.isEmpty()) {
			log.info("duplicate resources filtering initialized using transparent paths for classloader: {}", MiscUtil.identityToString( classLoader));
		}
		else {
			log.info("duplicate resources filtering not available for classloader: {}", MiscUtil.identityToString( classLoader));
			failed = true;
		}

		return new LocalSessionFactoryBeanHelper$PathAnalyzer(s, array, failed);
	}

	public static LocalSessionFactoryBeanHelper$PathFilter createDuplicateResourceFilter(boolean failed, ClassLoader classLoader) {
		LocalSessionFactoryBeanHelper$PathFilter result = null;
		if (failed) result = new LocalSessionFactoryBeanHelper$NoFilter();
		else
			result = new LocalSessionFactoryBeanHelper$DuplicatePathFilter(MiscUtil.identityToString(classLoader));
		return result;
	}

	/**
	 * Each thread keeps its own stack; push and pop must be paired on the same thread so that
	 * accept sees the right filter.
	 */
	private static final ThreadLocalStack active = new ThreadLocalStack();

	public static void push(final LocalSessionFactoryBeanHelper$PathFilter analyzer) {
		active.push(analyzer);
	}

	public static void pop() {
		active.pop();
	}

	public static boolean accept(File file) {
		LocalSessionFactoryBeanHelper$PathFilter analyzer = (LocalSessionFactoryBeanHelper$PathFilter) active.peek();
		// With no filter at the top of this thread's stack, every file is accepted.
		if (analyzer == null) {
		  log.trace("PathAnalyzer: (analyzer == null) accept file " +file.getAbsolutePath());
			return true;
		}
		return analyzer.acceptFile(file);
	}

	// Gives the path filters access to this helper's logger.
	static Logger getLog() {
		return log;
	}

}
