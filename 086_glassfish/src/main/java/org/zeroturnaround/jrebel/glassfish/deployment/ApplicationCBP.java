/*
 * Injects a small task queue into the GlassFish Application deployment class. Callers enqueue
 * descriptor re-initialisations, EJB refresh tasks and web refresh tasks through
 * jrRefreshDescriptor, jrRefreshEjb and jrRefreshWeb. jrRun drains them through jrExecuteNext,
 * which prefers descriptors, then EJB tasks, then web tasks. The field __currentRunning records
 * the kind of task in progress, so a task that re-enters the queue can start only higher-priority
 * work. process also hooks visit to hand DescriptorVisitor instances to a new jrSaveValidator
 * method.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationCBP extends JavassistClassBytecodeProcessor {

  // Values of __currentRunning
  private static final int NOT_RUNNING = 0;
  /**
   * A larger value means a higher-priority refresh. jrExecuteNext compares with >= and relies on
   * this ordering.
   */
  private static final int REFRESH_WEB = 1;
  private static final int REFRESH_EJB = 2;
  private static final int REFRESH_DESCRIPTOR = 3;

  /**
   * Adds empty jrSaveValidator and jrReinitialize methods to the descriptor classes in the pool,
   * so that the source injected into Application, which calls them, compiles.
   * RootDeploymentDescriptor is taken from the com.sun package when present, and otherwise from
   * org.glassfish.deployment.common.
   */
  private void prepareDependencies(ClassPool cp) throws Exception {
    CtClass rddClass;
    try {
      rddClass = cp.get("com.sun.enterprise.deployment.RootDeploymentDescriptor");
    } catch (NotFoundException e) {
      rddClass = cp.get("org.glassfish.deployment.common.RootDeploymentDescriptor");
    }
    rddClass.addMethod(CtNewMethod.make("public void jrSaveValidator(DescriptorVisitor visitor) {}", rddClass));

    CtClass bddClass = cp.get("com.sun.enterprise.deployment.BundleDescriptor");
    bddClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", bddClass));
  }

  /**
   * The imports let the injected source strings use short names such as Logger, MonitorUtil,
   * StopWatch and DescriptorVisitor. prepareDependencies must run first, because the code injected
   * by saveValidator and createTaskProcessor calls the stub methods it adds.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.deployment.common");

    prepareDependencies(cp);
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-Application\");", ctClass));

    saveValidator(cp, ctClass);
    createTaskProcessor(cp, ctClass);
  }

  private void saveValidator(ClassPool cp, CtClass ctClass) throws Exception {
    CtMethod visitMethod = ctClass.getDeclaredMethod("visit",
            cp.get(new String[] {
              "com.sun.enterprise.deployment.util.ApplicationVisitor"
            }));

    // Runs before the original visit body. Visitors of any other type pass through untouched.
    visitMethod.insertBefore("{if ($1 instanceof DescriptorVisitor) {jrSaveValidator((DescriptorVisitor) $1);}}");

  }

  private void createTaskProcessor(ClassPool cp, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    // Data fields
    ctClass.addField(CtField.make("private transient Set __descriptors = Collections.synchronizedSet(new LinkedHashSet());", ctClass));
    ctClass.addField(CtField.make("private transient Set __ejbRefreshTask = Collections.synchronizedSet(new LinkedHashSet());", ctClass));
    ctClass.addField(CtField.make("private transient Set __webRefreshTask = Collections.synchronizedSet(new LinkedHashSet());", ctClass));
    // Volatile, so a level written by one thread is visible to other threads reading it in
    // jrExecuteNext.
    ctClass.addField(CtField.make("private volatile int __currentRunning = " + NOT_RUNNING + ";", ctClass));
    // Register tasks
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    // Deserialization leaves the transient queues null. readResolve recreates them empty and
    // resets __currentRunning to NOT_RUNNING, whatever value was saved.
    ctClass.addMethod(CtNewMethod.make("private Object readResolve() throws java.io.ObjectStreamException {" +
            "  __descriptors = Collections.synchronizedSet(new LinkedHashSet());" +
            "  __ejbRefreshTask = Collections.synchronizedSet(new LinkedHashSet());" +
            "  __webRefreshTask = Collections.synchronizedSet(new LinkedHashSet());" +
            "  __currentRunning = " + NOT_RUNNING + ";" +
            "  return this;" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrRefreshDescriptor(BundleDescriptor desc) {" +
            "  __descriptors.add(desc);" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrRefreshEjb(Runnable task) {" +
            "  __ejbRefreshTask.add(task);" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrRefreshWeb(Runnable task) {" +
            "  __webRefreshTask.add(task);" +
            "}", ctClass));
    // Task executors
    ctClass.addMethod(CtNewMethod.make("public boolean jrExecuteNextDescriptor() {" +
            "  BundleDescriptor desc = null;" +
            "  synchronized(__descriptors) {" +
            "    if (!__descriptors.isEmpty()) {" +
            "      Iterator i = __descriptors.iterator();" +
            "      desc = (BundleDescriptor)i.next();" +
            "      i.remove();" +
            "    }" +
            "  }" +
            "  if (desc != null) {" +
            "    int prev = __currentRunning;" +
            "    __currentRunning = " + REFRESH_DESCRIPTOR + ";" +
            "    StopWatch sw = jrLogger.createStopWatch(\"refreshDescriptor\");" +
            "    try {" +
            "      desc.jrReinitialize();" +
            "    }" +
            "    catch (Exception e) {" +
            "      LoggerFactory.getLogger(\"Glassfish\").errorEcho(e);" +
            "    }" +
            "    finally {" +
            "      __currentRunning = prev;" +
            "      if (sw != null) sw.stop();" +
            "    }" +
            "    return true;" +
            "  }" +
            "  return false;" +
            "}", ctClass));
    // Uses the same dequeue, run and restore pattern as the descriptor executor, marking
    // REFRESH_EJB while the Runnable runs.
    ctClass.addMethod(CtNewMethod.make("public boolean jrExecuteNextEjb() {" +
            "  Runnable r = null;" +
            "  synchronized(__ejbRefreshTask) {" +
            "    if (!__ejbRefreshTask.isEmpty()) {" +
            "      Iterator i = __ejbRefreshTask.iterator();" +
            "      r = (Runnable)i.next();" +
            "      i.remove();" +
            "    }" +
            "  }" +
            "  if (r != null) {" +
            "    int prev = __currentRunning;" +
            "    __currentRunning = " + REFRESH_EJB + ";" +
            "    StopWatch sw = jrLogger.createStopWatch(\"refreshEjb\");" +
            "    try {" +
            "      r.run();" +
            "    }" +
            "    catch (Exception e) {" +
            "      LoggerFactory.getLogger(\"Glassfish\").errorEcho(e);" +
            "    }" +
            "    finally {" +
            "      __currentRunning = prev;" +
            "      if (sw != null) sw.stop();" +
            "    }" +
            "    return true;" +
            "  }" +
            "  return false;" +
            "}", ctClass));
    // Uses the same pattern for web tasks, marking REFRESH_WEB while the Runnable runs.
    ctClass.addMethod(CtNewMethod.make("public boolean jrExecuteNextWeb() {" +
            "  Runnable r = null;" +
            "  synchronized(__webRefreshTask) {" +
            "    if (!__webRefreshTask.isEmpty()) {" +
            "      Iterator i = __webRefreshTask.iterator();" +
            "      r = (Runnable) i.next();" +
            "      i.remove();" +
            "    }" +
            "  }" +
            "  if (r != null) {" +
            "    int prev = __currentRunning;" +
            "    __currentRunning = " + REFRESH_WEB + ";" +
            "    StopWatch sw = jrLogger.createStopWatch(\"refreshWeb\");" +
            "    try {" +
            "      r.run();" +
            "    }" +
            "    catch (Exception e) {" +
            "      LoggerFactory.getLogger(\"Glassfish\").errorEcho(e);" +
            "    }" +
            "    finally {" +
            "      __currentRunning = prev;" +
            "      if (sw != null) sw.stop();" +
            "    }" +
            "    return true;" +
            "  }" +
            "  return false;" +
            "}", ctClass));
    // Example: an EJB task runs with __currentRunning at 2 and calls jrExecuteNext. Since 2 >= 3
    // is false, a pending descriptor may run, but 2 >= 2 stops before another EJB or web task.
    // During a web task (1), descriptors and EJB tasks may run; during a descriptor (3), nothing
    // does. From NOT_RUNNING, it runs one item from the highest-priority non-empty queue.
    ctClass.addMethod(CtNewMethod.make("public boolean jrExecuteNext() {" +
            "  if (__currentRunning >= " + REFRESH_DESCRIPTOR + ") return false;" + // Descriptor running
            "  if (jrExecuteNextDescriptor()) return true;" +
            "  if (__currentRunning >= " + REFRESH_EJB + ") return false;" + // Descriptor or EJB running
            "  if (jrExecuteNextEjb()) return true;" +
            "  if (__currentRunning >= " + REFRESH_WEB + ") return false;" + // Any refresh running
            "  if (jrExecuteNextWeb()) return true;" +
            "  return false;" +
            "}", ctClass));
    // Run method
    ctClass.addMethod(CtNewMethod.make("public void jrRun() {" +
            "  String monitorIdForJrRun = \"gfejb-refrjrrun-\" + System.identityHashCode(this);" +
            "  if (MonitorUtil.isActive(monitorIdForJrRun)) {" +
            "    LoggerFactory.getLogger(\"Glassfish\").info(\"Skipping recursive refresh: \" + MiscUtil.identityToString(this));" +
            "    return;" +
            "  }" +
            "  StopWatch sw = jrLogger.createStopWatch(\"refresh\");" +
            "  try {" +
            "    while (jrExecuteNext());" +
            "  }" +
            "  finally {" +
            "    if (sw != null) sw.stop();" +
            "  }" +
            "}", ctClass));
  }
}
