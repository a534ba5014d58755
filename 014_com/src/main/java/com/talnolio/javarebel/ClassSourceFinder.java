package com.talnolio.javarebel;

public class ClassSourceFinder {

  final static CoreLogger log = CoreLogger.getInstance("Core");

  /**
   * Searches for a class definition source, first among the local sources.
   *
   * @param c runtime
   * @param name class name
   * @return {@link ClassDefinitionSource} instance or <b>null</b>
   */
  public static ClassDefinitionSource findSource(ResourceRuntime c, String name) {
    // Local sources win. The fallbacks are tried only when both local sources return null, primary
    // before secondary.
    ClassDefinitionSource ret = findLocalSource(c, name);

    if (ret != null) {
      return ret;
    }

    ret = AnonymousClassSource.find(c, name);
    if (ret != null) {
      return ret;
    }
    ret = FallbackClassSource.find(c, name);
    if (ret != null) {
      return ret;
    }
    return null;
  }

  /**
   * Searches for a class definition source among the local sources.
   *
   * @param c runtime
   * @param name class name
   * @return {@link ClassDefinitionSource} instance or <b>null</b>
   */
  public static ClassDefinitionSource findLocalSource(ResourceRuntime c, String name) {
    ClassDefinitionSource ret;

    // Primary is always asked first, and a non-null result ends the search without consulting the
    // secondary.
    ret = PlainClassSource.find( c, name );
    if (ret != null) {
      return ret;
    }

    ret = MarkedClassSource.find(c, name);
    if (ret != null) {
      return ret;
    }
    return null;
  }

}
