/*
 * Times nested sections for each thread and reports them as a call tree. create returns null
 * unless a perf log property is set. Otherwise it takes the thread's innermost open node, or the
 * shared root, gets or adds a child with the given name, and pushes that child on a thread-local
 * stack. stop adds one invocation and the elapsed nanoseconds, then pops the stack. Static setup
 * starts a daemon that prints reports and dumps stacks at intervals, registers a shutdown hook
 * that prints once at exit, or both.
 */
package com.talnolio.javarebel;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Map;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class Profiler implements PerformanceHook, StopWatch {
  private static final DebugLog LOG = DebugLog.getInstance("Core-Perf");

  static {
    RebelEnvironment.getSpecificationTitle2();
  }

  private static final ThreadLocal<LinkedList<PerfNode>> threadStacks = new ThreadLocal<LinkedList<PerfNode>>();

  static final boolean perfLogging = RebelProperties.getBooleanPropertyOrDefault("rebel.log.perf", false);
  private static final boolean perfLogOnExit = RebelProperties.getBooleanPropertyOrDefault("rebel.log.perf_on_exit", false);
  static final boolean testHacks = RebelProperties.getBooleanPropertyOrDefault("rebel.enable_test_hacks", false);
  /**
   * The property is in seconds and is stored in milliseconds, so 30 becomes 30000; the default, 0,
   * turns periodic dumps off.
   */
  static final long dumpThresholdMillis = RebelProperties.getLongProperty("rebel.log.dump_stack_traces", 0L) * 1000;

  /**
   * Gates create(): sections are timed only when MiscUtil.isJava5() holds and a perf log property
   * is set; the dump and test settings alone start the dumper but record nothing.
   */
  private static final boolean perfActive = MiscUtil.isJava5() && (perfLogging || perfLogOnExit);

  private static long startNanos;
  private static PerfNode rootNode;
  
  static private volatile long lastDumpTime = System.currentTimeMillis();
  
  static private Method dumpAllThreadsMethod;
  
  static {
    // rootNode is non-null only when this branch runs; printReport reads it directly and is called
    // by the dumper and the shutdown hook, which are both started only here.
    if (MiscUtil.isJava5() && (perfLogging || perfLogOnExit || dumpThresholdMillis > 0 || testHacks)) {
      rootNode = new PerfNode("/");
      startNanos = System.nanoTime();
      
      if (perfLogging || dumpThresholdMillis > 0 || testHacks) startDumper();
      if (perfLogOnExit) registerShutdownHook();
            
      // Must run after rootNode is set, because findDumpAllThreadsMethod returns null while
      // rootNode is null.
      dumpAllThreadsMethod = findDumpAllThreadsMethod();
    } else {
      startNanos = 0;
      rootNode = null;
      dumpAllThreadsMethod = null;
    }
  }

  private long startTime = System.nanoTime();
  private PerfNode node;

  /**
   * The head of the thread's stack is its innermost open section; a thread with no open section
   * nests under the shared root.
   */
  private static PerfNode currentNode() {
    LinkedList<PerfNode> stack = (LinkedList)threadStacks.get();
    if (stack != null && stack.size() != 0) {
      return (PerfNode)stack.getFirst();
    } else {
      return rootNode;
    }
  }

  private static void pushNode(PerfNode pushed) {
    LinkedList<PerfNode> stack = (LinkedList)threadStacks.get();
    if (stack == null) {
      stack = new LinkedList<PerfNode>();
      threadStacks.set(stack);
    }
    stack.addFirst(pushed);
  }

  private static void popNode(PerfNode popped) {
    LinkedList<PerfNode> stack = (LinkedList)threadStacks.get();
    if (stack == null) {
      stack = new LinkedList<PerfNode>();
      threadStacks.set(stack);
    }
    // Removes the head whatever node is passed, so on each thread stop calls must unwind in the
    // reverse order of create calls; an empty stack stays empty.
    if (stack.size() > 0) stack.removeFirst();
  }

  private static void startDumper() {
    StackDumper stackDumper = new StackDumper();
    stackDumper.setName("Performance logger");
    stackDumper.setDaemon(true);
    stackDumper.start();
  }
  
  private static Method findDumpAllThreadsMethod() {
    if (rootNode != null && (dumpThresholdMillis > 0 || testHacks))
    {
      try {
        // Looked up by reflection; any failure leaves this null, and dumpStacks then falls back to
        // Thread.getAllStackTraces.
        Method dumpAllThreadsMethod = ManagementFactory.getThreadMXBean().getClass().getMethod("dumpAllThreads", boolean.class, boolean.class);
        dumpAllThreadsMethod.setAccessible(true);
        LOG.info("Dumping threads with MBean");
        return dumpAllThreadsMethod;
      }
      catch (Throwable e) {
      }
    }
    
    return null;
  }

  private static void registerShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new ReportOnExit());
  }

  static void dumpStacks() {
    // With the dumper waking every five seconds and a threshold of 30000 ms, a dump happens about
    // every 35 seconds; a threshold of 0 dumps on every call.
    if (lastDumpTime + dumpThresholdMillis < System.currentTimeMillis()) {
      try {
        IntegrationFactory.getInstance().disableSecurityManager();
        
        lastDumpTime = System.currentTimeMillis();
        
        if(dumpAllThreadsMethod != null) {
          ThreadInfo dump[] = (ThreadInfo[])dumpAllThreadsMethod.invoke(ManagementFactory.getThreadMXBean(), true, true);
          LOG.info("Info collected in " + (System.currentTimeMillis() - lastDumpTime) + "ms");
          for (int j = 0; j < dump.length; j++) {
            if (dump[j] == null) continue;
            StackTraceElement[] stackTrace = dump[j].getStackTrace();
            LOG.info("$Thread: " + dump[j].getThreadName());
            for (int i = 0; i < stackTrace.length; i++) {
              LOG.info("$\tat " + stackTrace[i]);
            }
          }
        } else {
          for(Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread t = entry.getKey();
            StackTraceElement[] stackTrace = entry.getValue();
            LOG.info("$Thread: " + t.getName());
            for (int i = 0; i < stackTrace.length; i++) {
              LOG.info("$\tat " + stackTrace[i]);
            }
          }
        }
        
        if (testHacks) {
          ReloadClock.lastLogTime = System.currentTimeMillis();
        }
      } catch (Exception e) {
        LOG.info("Problem on stack dumping: " + e.getMessage(), e);
      } finally {
        IntegrationFactory.getInstance().enableSecurityManager();
      }
    }
  }

  static void printReport() {
    // The root's time is the wall time since static setup, so in the flat report "/" receives the
    // time that no top-level section covers.
    rootNode.totalTime = (System.nanoTime() - startNanos);
    LOG.info("===========================================================");
    LOG.info("=======================  Methods  =========================");
    LOG.info(rootNode.treeReport(0));
    LOG.info("====================  Methods (flat) ======================");
    LOG.info(rootNode.flatReport());
    notifyListeners();
    LOG.info("===========================================================");
  }

  /**
   * Builds a branch prefix with "|" in every third column and "+--" in the last three; 6 gives "|
   * +--", 3 gives "+--" and 0 gives an empty string.
   */
  static String indentPattern(int length) {
    char[] cs = new char[length];
    for (int i = 0; i < cs.length; i++) {
      if (i <= length - 4) {
        cs[i] = (char)(i % 3 == 0 ? '|' : ' ');
      } else {
        cs[i] = (char)(i <= length - 3 ? '+' : '-');
      }
    }
    return new String(cs);
  }

  /**
   * Reuses the parent's child with the same name, so repeated sections under one parent add up in
   * one node instead of creating siblings.
   */
  private Profiler(PerfNode parent, String name) {
    this.node = ((PerfNode)parent.children.get(name));
    if (this.node == null) {
      this.node = new PerfNode(name);
      parent.children.put(name, this.node);
    }
    pushNode(this.node);
  }

  public void stop() {
    // A second stop on the same instance is ignored, so its time is counted once.
    if (this.startTime == -1L) return;
    this.node.invocations += 1;
    this.node.totalTime += System.nanoTime() - this.startTime;
    this.startTime = -1L;
    popNode(this.node);
  }

  public static Profiler create(String name) {
    if (!perfActive) return null;
    try {
      return new Profiler(currentNode(), name);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  private static ReportListener[] listeners = new ReportListener[0];

  /**
   * Copy-on-write: the array is replaced rather than changed, so notifyListeners reads a snapshot
   * without taking the lock.
   */
  public static synchronized void addListener(ReportListener listener) {
    ReportListener[] tmp = new ReportListener[listeners.length + 1];
    System.arraycopy(listeners, 0, tmp, 0, listeners.length);
    tmp[listeners.length] = listener;
    listeners = tmp;
  }

  private static void notifyListeners() {
    ReportListener[] copy = listeners;
    for (int i = 0; i < copy.length; i++)
      copy[i].onReport();
  }
}
