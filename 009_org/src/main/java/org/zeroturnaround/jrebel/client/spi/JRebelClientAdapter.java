/*
 * Service-provider base for the client, with a static volatile instance that is set from outside
 * this class. When no instance is set, getInstance returns a JRebelSmartWrapper instead. That
 * wrapper reads the instance field reflectively on every call, delegating once it is set and
 * falling back to built-in defaults until then. Subclasses must supply configuration saving and
 * client settings; logging and exception creation have default implementations.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.jrebel.ide.common.CoreType;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class JRebelClientAdapter {
  // initialized externally
  @SuppressWarnings("unused")
  protected static volatile JRebelClientAdapter instance;

  /**
   * Delegates to the current instance, read reflectively on each call,
   * and falls back to default settings when no instance is set.
   */
  private static final class JRebelSmartWrapper extends JRebelClientAdapter {
    /**
     * Resolved once in the constructor; a lookup failure there surfaces through getInstance as an
     * Error.
     */
    private final Field field;

    private JRebelSmartWrapper() throws Exception {
      field = JRebelClientAdapter.class.getDeclaredField("instance");
    }

    private JRebelClientAdapter getCurrentInstance() {
      try {
        // The field is read fresh each time, so a wrapper handed out before the instance was set
        // starts delegating once it is.
        field.setAccessible(true);
        return (JRebelClientAdapter) field.get(null);
      } catch (Exception ex) {
        // Any reflection failure is printed and treated as no instance, which selects the fallback
        // paths.
        ex.printStackTrace();
        return null;
      }
    }

    @Override
    public void asyncSaveConfiguration(JRebelConfiguration config) {
      final JRebelClientAdapter theAdapter = getCurrentInstance();
      // With no instance the save is silently dropped.
      if (theAdapter != null) {
        theAdapter.asyncSaveConfiguration(config);
      }
    }

    @NotNull
    @Override
    public JRebelClientSettings getClientSettings() {
      final JRebelClientAdapter theAdapter = getCurrentInstance();

      if (theAdapter != null) {
        return theAdapter.getClientSettings();
      }

      // Defaults: LEGACY core, STANDALONE product, an empty IDE name to honour @NotNull,
      // NOT_SUPPORTED sync, null elsewhere. A new object is built on each call.
      return new JRebelClientSettings() {
        @NotNull
        @Override
        public CoreType getCoreType() {
          return CoreType.LEGACY;
        }

        @Override
        public String getCoreVersion() {
          return null;
        }

        @Override
        public String getIdePluginVersion() {
          return null;
        }

        @NotNull
        @Override
        public String getIdeName() {
          return "";
        }

        @Override
        public String getIdeProduct() {
          return null;
        }

        @Override
        public String getIdePlatformVersion() {
          return null;
        }

        @Override
        public String getIdeVersion() {
          return null;
        }

        @NotNull
        @Override
        public Product getProduct() {
          return Product.STANDALONE;
        }

        @Override
        public AgentSelection getAgentSelection() {
          return null;
        }

        // No-op, so switchJRebelClientToGriffin does nothing on the defaults.
        @Override
        protected void switchJRebelClientToGriffinImpl() {

        }

        @Override
        public String getExternalAgentPath() {
          return null;
        }

        @NotNull
        @Override
        public SyncOnBuildState isRemoteSyncOnBuild() {
          return SyncOnBuildState.NOT_SUPPORTED;
        }
      };
    }

    @Override
    public String toString() {
      // Shows "[null]" while no instance is set.
      return JRebelSmartWrapper.class.getName() + '[' + getCurrentInstance() + ']';
    }
  }

  public static JRebelClientAdapter getInstance() {
    try {
      // While unset, each call builds a new wrapper; no wrapper is cached.
      return instance == null ? new JRebelSmartWrapper() : instance;
    } catch (Exception ex) {
      throw new Error("Can't get any JRebelClientAdapter instance and generate a fake", ex);
    }
  }

  public abstract void asyncSaveConfiguration(JRebelConfiguration config);

  /**
   * The wrapper does not override this, so loggers come from Log.getInstance even once an instance
   * is set.
   */
  public Log getLogger(Class<?> klass) {
    return Log.getInstance(klass);
  }

  /**
   * Only creates the exception; callers decide whether to throw it.
   */
  public Exception newException(String message) {
    return new Exception(message);
  }

  public abstract JRebelClientSettings getClientSettings();

}
