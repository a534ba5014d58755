/*
 * Keeps static maps that link servlet contexts to ServletSource objects. registerContext records a
 * display name and looks up the context's config. In LiveRebel mode the context is bound to the
 * config's ApplicationId, and a source reaches the context once the token has both a context
 * (bindToken) and a source (attachSource), in either order. Otherwise the source is resolved
 * straight from the ResourceConfig. unregisterContext removes the link, and getSource and
 * hasSource read contextToSource.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelServletContext;

import com.talnolio.javarebel.live.LiveRebelConfig;

/**
 * Tracks servlet contexts and the sources attached to them.
 */
public class ServletContextRegistry {

  /**
   * Display names are recorded at registration; getContextName returns null for contexts that were
   * never registered or have been removed.
   */
  private static final Map contextNames = new HashMap();
  /**
   * tokenToSource and tokenToContext both key on ApplicationId, so the two halves of a binding can
   * arrive separately.
   */
  private static final Map tokenToSource = new HashMap();
  private static final Map tokenToContext = new HashMap();
  private static final Map contextToSource = new HashMap();

  /**
   * The source is stored under the token even if no context is bound yet, so a later bindToken can
   * pick it up. If a context is already bound, the link is made at once.
   */
  public static void attachSource(ApplicationId token, ServletSource source) {
    tokenToSource.put(token, source);
    RebelServletContext context = (RebelServletContext) tokenToContext.get(token);
    if (context != null) {
      contextToSource.put(context, source);
      if (RebelLogger.isEnabled()) {
        RebelLogger.log("Servlet context '" + getContextName(context) + "' attached to the source '" + source + "'.");
      }
    }
  }

  public static void registerContext(RebelServletContext context) {
    storeContextName(context);

    logRegistration(context);

    // Without a config the context is known only by name, and getSource returns null for it.
    Config config = ConfigLocator.findConfig(context);
    if (config == null) {
      if (RebelLogger.isTraceEnabled()) {
        RebelLogger.trace("No 'rebel.xml' found by Servlet Context '" + getContextName(context) + "'");
      }
      return;
    }

    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Found the following 'rebel.xml' by Servlet Context '" + getContextName(context) + "': " + config);
    }

    // The mode decides the path: tokens wait for a matching attachSource call, while resource
    // configs attach a source immediately.
    if (LiveRebelConfig.isEnabled()) {
      ApplicationId token = config.getApplicationId();
      if (token != null) {
        bindToken(token, context);
      }
    } else {
      ResourceConfig resourceConfig = config.getResourceConfig();
      if (resourceConfig != null) {
        attachSourceFor(resourceConfig, context);
      }
    }
  }

  private static void logRegistration(RebelServletContext context) {
    if (RebelLogger.isTraceEnabled()) {

      String realPath = null;
      // enterResource and exitResource bracket getRealPath, and finally makes sure the exit runs
      // even when the call throws. Failures are swallowed so that trace logging cannot break
      // registration.
      try {
        InstrumentationRegistry.enterResource();
        realPath = context.getRealPath("/");
      } catch (Throwable t) {
        // nothing
      } finally {
        InstrumentationRegistry.exitResource();
      }

      String encodedContext = null;
      try {
        // toString is guarded the same way; if it throws, the log shows null.
        encodedContext = context.toString();
      } catch (Throwable t) {
        // nothing
      }

      RebelLogger.trace("Registering Servlet Context '" + getContextName(context) + "' [" + realPath + "] (" + encodedContext + ")");
    }
  }

  public static void unregisterContext(RebelServletContext context) {
    if (RebelLogger.isTraceEnabled()) {
      RebelLogger.trace("Unregistering Servlet Context '" + getContextName(context) + "'");
    }
    // The token is looked up again from the config. Without one, any source attached through
    // the resource config is dropped directly.
    ApplicationId token = getToken(context);
    if (token != null) {
      unbindToken(token, context);
    } else {
      contextToSource.remove(context);
    }
    // The name is removed last so that the log messages written above can still resolve it.
    removeContextName(context);
  }

  public static ServletSource getSource(RebelServletContext context) {
    return (ServletSource) contextToSource.get(context);
  }

  public static boolean hasSource(RebelServletContext context) {
    return contextToSource.containsKey(context);
  }

  private static void bindToken(ApplicationId token, RebelServletContext context) {
    // put returns the context that held the token before. The new context replaces it for this
    // token, and a warning names both.
    RebelServletContext oldContext = (RebelServletContext) tokenToContext.put(token, context);
    if (oldContext != null) {
      RebelLogger.echo("JRebel: Warning! Servlet Contexts '" + getContextName(context) + "' and '" + getContextName(oldContext) + "' are using the same token '" + token + "'.");
    }

    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Added Servlet context '" + getContextName(context) + "' with token '" + token + "'.");
    }

    // This covers the case where attachSource ran before the context was registered.
    ServletSource source = (ServletSource) tokenToSource.get(token);
    if (source != null) {
      contextToSource.put(context, source);
      if (RebelLogger.isEnabled()) {
        RebelLogger.log("Servlet context '" + getContextName(context) + "' attached to the source '" + source + "'.");
      }
    }
  }

  private static void unbindToken(ApplicationId token, RebelServletContext context) {
    // Removal is by token, so the token's binding goes whichever context holds it. If none was
    // bound, a warning is echoed and the context's source entry is left in place.
    if (tokenToContext.remove(token) == null) {
      RebelLogger.echo("JRebel: Warning! Servlet Context '" + getContextName(context) + "' not found.");
      return;
    }

    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Removed Servlet context '" + getContextName(context) + "' with token '" + token + "'.");
    }
    contextToSource.remove(context);
  }

  private static void attachSourceFor(ResourceConfig data, RebelServletContext context) {
    // The source is resolved for this particular context; a null result leaves the context with no
    // source.
    ServletSource source = ResourceSourceConfig.forConfig(data).getServletSource(context);
    if (source != null) {
      contextToSource.put(context, source);
      if (RebelLogger.isEnabled()) {
        RebelLogger.log("Servlet context '" + getContextName(context) + "' attached to the source '" + source + "'.");
      }
    }
  }

  private static ApplicationId getToken(RebelServletContext context) {
    Config config = ConfigLocator.findConfig(context);
    return (config == null ? null : config.getApplicationId());
  }

  private static void storeContextName(RebelServletContext context) {
    contextNames.put(context, AgentLocator.describeContext(context));
  }

  private static void removeContextName(RebelServletContext context) {
    contextNames.remove(context);
  }

  private static String getContextName(RebelServletContext context) {
    return (String) contextNames.get(context);
  }
}
