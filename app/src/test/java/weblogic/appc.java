package weblogic;

/**
 * Test fixture: a class named like WebLogic's EJB compiler tool, the marker that WeblogicPlugin
 * looks for on the system class loader.
 */
public class appc {
}
