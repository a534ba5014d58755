package org.zeroturnaround.jrebel.ide.common.utils.lookup;

/**
 * Makes {@link Lookup}s.
 */
public final class Lookups {

  private Lookups() {
  }

  /** A lookup of the given objects: it gives the first of them that is of the asked class. */
  public static Lookup make(final Object... objects) {
    return new Lookup() {
      public <T> T lookup(Class<T> type) {
        for (Object o : objects) {
          if (type.isInstance(o)) {
            return type.cast(o);
          }
        }
        return null;
      }
    };
  }
}
