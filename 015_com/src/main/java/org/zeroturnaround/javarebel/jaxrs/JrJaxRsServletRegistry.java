package org.zeroturnaround.javarebel.jaxrs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Class to register JAX-RS Servlet Applications in memory
 * IMPORTANT! scope identifier should be the same for registration and retrieval
 *
 * <p>
 * Since it is common for JAX-RS frameworks to fully wrap a servlet container
 * implementation this repository will hold previously registered
 * application so they can be reset later.
 * </p>
 *
 *
 * @see JrJaxRsServlet
 */
public class JrJaxRsServletRegistry {

	/**
	 * Maps a scope string to a WeakHashMap from servlet context to its servlets. Scopes are never
	 * removed.
	 */
	private static Map<String, Map<Object, Set<JrJaxRsServlet>>> scopedServletByContext = new HashMap<String, Map<Object, Set<JrJaxRsServlet>>>();

	private final String scope;

	/**
	 * Instances hold only the scope and all data is static, so two registries with an equal scope
	 * see the same servlets.
	 */
	public JrJaxRsServletRegistry(String scope){
		this.scope = scope;
	}

	/**
	 * Creates the scope's map on first use. The second lookup inside the lock keeps two threads
	 * from installing different maps for one scope.
	 */
	private static Map<Object, Set<JrJaxRsServlet>> getScopedMap(String scope) {
		Map<Object, Set<JrJaxRsServlet>> scopedMap = scopedServletByContext.get(scope);
		if (scopedMap == null) {
			synchronized (JrJaxRsServletRegistry.class) {
				scopedMap = scopedServletByContext.get(scope);
				if (scopedMap == null) {
					scopedMap = new WeakHashMap<>();
					scopedServletByContext.put(scope, scopedMap);
				}
			}
		}
		return scopedMap;
	}

  /**
   * Retrieves previously registered applications registered by a concrete application class
   * @param clazz Description class
   * @return list
   */
  public List<JrJaxRsServlet> getRegistrationsByClass(Class clazz) {
	  StopWatch stopWatch = LoggerFactory.getInstance().createStopWatch("JrJaxRsServletRegistry#getRegistrationsByClass");
	  try {
      List<JrJaxRsServlet> resultSet = new ArrayList<JrJaxRsServlet>();
      Map<Object, Set<JrJaxRsServlet>> scopedMap = getScopedMap(this.scope);
      // Each scope map is guarded by its own monitor, the same one addRegistration locks.
      synchronized (scopedMap) {
        for (Set<JrJaxRsServlet> set : scopedMap.values()) {
          for (JrJaxRsServlet jrJaxRsServlet : set) {
            if (clazz == jrJaxRsServlet.getApplicationClass()) {
              resultSet.add(jrJaxRsServlet);
            }
          }
        }
        return resultSet;
      }
    } finally {
	    stopWatch.stop();
    }
  }
  /**
   * Retrieves previously registered applications for a concrete
   * servlet context
   * @param sC Servlet context
   * @return set
   */
  public Set<JrJaxRsServlet> getRegistrationsByContext(Object sC) {
    StopWatch stopWatch = LoggerFactory.getInstance().createStopWatch("JrJaxRsServletRegistry#getRegistrationsByContext");
	    try {
      Map<Object, Set<JrJaxRsServlet>> scopedMap = getScopedMap(this.scope);
      synchronized (scopedMap) {
        final Set<JrJaxRsServlet> servlets = scopedMap.get(sC);
        // Returns the set held in the map rather than a copy. An unknown context gives an
        // immutable empty set.
        return servlets == null ? Collections.<JrJaxRsServlet>emptySet() : servlets;
      }
    } finally {
      stopWatch.stop();
    }
  }
  /**
   * Retrieves previously registered applications for a concrete
   * servlet context and class
   * @param sC Servlet context
   * @param clazz Description class
   * @return set
   */
  public Set<JrJaxRsServlet> getRegistrationsByContextAndClass(Object sC, Class clazz) {
    StopWatch stopWatch = LoggerFactory.getInstance().createStopWatch("JrJaxRsServletRegistry#getRegistrationsByContextAndClass");
		try {
      Set<JrJaxRsServlet> filteredSet = new HashSet<JrJaxRsServlet>();
      Map<Object, Set<JrJaxRsServlet>> scopedMap = getScopedMap(this.scope);
      synchronized (scopedMap) {
        if (scopedMap.containsKey(sC)) {
          Set<JrJaxRsServlet> set = scopedMap.get(sC);
          for (JrJaxRsServlet servlet : set) {
            if (clazz == servlet.getApplicationClass()) {
              filteredSet.add(servlet);
            }
          }
        }
        return filteredSet;
      }
    } finally {
			stopWatch.stop();
		}
  }

  /**
   * Returns a new instance on every call; nothing is cached because all state is static.
   */
  public static JrJaxRsServletRegistry getInstance(String scope){
    return new JrJaxRsServletRegistry(scope);
  }

  /**
   * Creates a new builder for JrJaxRsServlet.
   *
   * @return JrJaxRsServletBuilder
   *
   * @see JrJaxRsServletBuilder
   */
  public static JrJaxRsServletBuilder registrationBuilder() {
    return new JrJaxRsServletBuilder();
  }

  /**
   * Register the servlet in memory
   * @param jaxRsServlet servlet to register
   * @param scope scope identifier
   */
  public static void addRegistration(JrJaxRsServlet jaxRsServlet, String scope) {
	  // Servlets are grouped by getServletContext(). Adding the same servlet object again leaves
	  // its set unchanged.
	  Map<Object, Set<JrJaxRsServlet>> scopedMap = getScopedMap(scope);
	  synchronized (scopedMap) {
    Set<JrJaxRsServlet> set = scopedMap.get(jaxRsServlet.getServletContext());
    if (set == null) {
      set = new HashSet<JrJaxRsServlet>();
      scopedMap.put(jaxRsServlet.getServletContext(), set);
    }
    set.add(jaxRsServlet);
  }
  }
}
