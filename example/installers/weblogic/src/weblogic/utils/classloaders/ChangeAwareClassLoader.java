package weblogic.utils.classloaders;

/** The loader whose upToDate check the WebLogic installer replaces by a constant true. */
public class ChangeAwareClassLoader extends GenericClassLoader {
  private long loadedAt = System.currentTimeMillis();

  public ChangeAwareClassLoader(ClassLoader parent) {
    super(parent);
  }

  public boolean upToDate() {
    return System.currentTimeMillis() - loadedAt < 1000;
  }
}
