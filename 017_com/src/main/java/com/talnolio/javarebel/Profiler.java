/*
 * Times nested code blocks per thread and gathers class, resource, reflection and lookup counters
 * into one logged report. start2 finds or creates a child TimingNode under the thread's current
 * node and pushes it onto that thread's LinkedList stack; stop adds the elapsed nanoseconds and
 * pops it, so each start2 needs one stop, in nesting order. The node tree below rootNode is shared
 * by all threads. When profiling is enabled, a dump thread, a shutdown hook or both print the
 * report built by dumpReport.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * <p>Method for timing a code block.</p>
 * 
 */
public class Profiler implements ConstantNames, StopWatch {
	
	//
	// Invocation stack
	//
  private static final ThreadLocal callStack = new ThreadLocal();
	
	//
	// Flags
	//
  private static boolean logPerf = SystemProperties.getBooleanProperty("rebel.log.perf", false);
  private static boolean logPerfOnExit = SystemProperties.getBooleanProperty("rebel.log.perf_on_exit", false);
  /**
   * Timing stays off unless ol.isJava15Plus() is true and at least one logging flag is set; while
   * it is off, start2 returns null.
   */
  private static boolean enabled = ol.isJava15Plus() && (logPerf || logPerfOnExit);
	
  /**
   * Set only when enabled, so dumpReport must not run otherwise.
   */
  private static TimingNode rootNode;

	static {
	  if (enabled) {
  		rootNode = new TimingNode("/");
  
  		// Report totals are measured from this point, during class initialisation.
  		startNanos = System.nanoTime();
  		if (logPerf) {
     		startDumpThread();
     	}
     	if (logPerfOnExit) {
     		addShutdownDump();
     	}
		}
	
	  // These counters are declared further down without initialisers, so the zeros written here
	  // are not overwritten when their declarations are reached.
	  overheadClasses = 0;
	  instrumentedClasses = 0;
	  originalClasses = 0;
	  overheadClassMemory = 0;
	  instrumentedOriginalMemory = 0;
	  instrumentedProcessedMemory = 0;
	  originalClassMemory = 0;	
	}

  /**
   * Gets the current node from the invocation stack.
   * <p>A root node is used if the invocation stack is empty.</p>
   * @return node holding current timing data.
   */
  private static TimingNode currentNode() {
    LinkedList stack = (LinkedList)callStack.get();
    // A thread with no open block times its first block as a child of the shared root.
    return (stack == null || stack.size() == 0) ? rootNode : (TimingNode) stack.getFirst();
  }

  /**
   * Pushes a node onto the invocation stack.
   * @param node node to push onto the stack.
   */
  private static void pushNode(TimingNode node) {
    LinkedList stack = (LinkedList)callStack.get();
    if (stack == null) {
      stack = new LinkedList();
      callStack.set(stack);
    }
    // The head of the list is the top of the stack, matching getFirst in currentNode.
    stack.addFirst(node);
  }

  /**
   * Pops the top node from the invocation stack, if there is one.
   * @param node node being popped.
   */
  private static void popNode(TimingNode node) {
    LinkedList stack = (LinkedList)callStack.get();
    if (stack == null) {
      stack = new LinkedList();
      callStack.set(stack);
    }
    // A stop without a matching push leaves an empty stack untouched instead of throwing.
    if (stack.size() > 0) {
      stack.removeFirst();
    }
  }

  /**
   * Starts timing data dump thread.
   */
  private static void startDumpThread() {
    new DumpThread().start();
  }

  /**
   * Adds a shutdown hook to dump the data.
   */
  private static void addShutdownDump() {
    Runtime.getRuntime().addShutdownHook(new ShutdownDumpHook());
  }

  private static void dumpReport() {
    // update total time
    rootNode.totalNanos = System.nanoTime() - startNanos;
    RebelLogger.log("===========================================================");                 
    RebelLogger.log("=======================  Methods  =========================");
    RebelLogger.log(rootNode.toReport(0));
    RebelLogger.log("====================  Methods (flat) ======================");
    RebelLogger.log(rootNode.toFlatReport());
    RebelLogger.log("=======================  Memory   =========================");
    RebelLogger.log("Rebel Constant Pool Length: " + ConstantPoolStats.length());
    RebelLogger.log("Rebel Constant Pool Memory Use: " + ConstantPoolStats.memoryUse());
    RebelLogger.log("Original Classes: " + originalClasses);
    RebelLogger.log("Original Class Memory Use: " + originalClassMemory);
    RebelLogger.log("Instrumented Classes: " + instrumentedClasses);
    RebelLogger.log("Instrumented Class Original Use: " + instrumentedOriginalMemory);
    RebelLogger.log("Instrumented Class Processed Use: " + instrumentedProcessedMemory);
    RebelLogger.log("Overhead Classes: " + overheadClasses);
    RebelLogger.log("Overhead Class Memory Use: " + overheadClassMemory);
    RebelLogger.log("======================  Resource   ========================");
    RebelLogger.log("Resource requests original: " + originalRequests);
    RebelLogger.log("Resource requests overhead: " + overheadRequests);
    RebelLogger.log("Resource requests total: " + getResourceRequests());
    RebelLogger.log("Resource requests cached: " + cachedResourceRequests);
    RebelLogger.log("Resource requests cache hit ratio: " + getResourceCacheHitRatio() + "%");
    RebelLogger.log("Resource requests overhead cache hit ratio: " + getOverheadCacheHitRatio() + "%");
    RebelLogger.log("Dir requests total: " + dirRequests);
    RebelLogger.log("Dir requests cached: " + dirCachedRequests);
    RebelLogger.log("Dir requests cache hit ratio: " + getDirCacheHitRatio() + "%");
    RebelLogger.log("=====================  Reflection   =======================");
    RebelLogger.log("Method reflection calls: " + methodReflectionCalls);
    RebelLogger.log("Method reflection cached: " + getMethodReflectionCachedPercent() + "%");
    RebelLogger.log("Field reflection calls: " + fieldReflectionCalls);
    RebelLogger.log("Field reflection cached: " + getFieldReflectionCachedPercent() + "%");
    RebelLogger.log("Constructor reflection calls: " + constructorReflectionCalls);
    RebelLogger.log("Constructor reflection cached: " + getConstructorReflectionCachedPercent() + "%");
    RebelLogger.log("=====================  Trans   =======================");
    RebelLogger.log("Lookups: " + lookups);
    RebelLogger.log("Lookups cached: " + getLookupCachedPercent() + "%");    
    RebelLogger.log("======================  Load   ========================");
    RebelLogger.log("Current load: " + SystemLoad.currentLoad());
    RebelLogger.log("Average load: " + SystemLoad.averageLoad());
    RebelLogger.log("===========================================================");                 
  }
  




  public static volatile int cachedResourceRequests;
  public static volatile int cachedOverheadRequests;
  public static volatile int overheadRequests;
  public static volatile int originalRequests;
  public static volatile int dirRequests;
  public static volatile int dirCachedRequests;
  public static volatile int lookups;
  public static volatile int cachedLookups;
  public static volatile int methodReflectionCalls;
  public static volatile int cachedMethodReflectionCalls;
  public static volatile int fieldReflectionCalls;
  public static volatile int cachedFieldReflectionCalls;
  public static volatile int constructorReflectionCalls;
  public static volatile int cachedConstructorReflectionCalls;
  public static volatile int overheadClasses;
  public static volatile int instrumentedClasses;
  public static volatile int originalClasses;
  public static volatile int overheadClassMemory;
  public static volatile int instrumentedOriginalMemory;
  public static volatile int instrumentedProcessedMemory;
  public static volatile int originalClassMemory;

  /**
   * Draws a tree guide: '|' at every third column up to four from the end, then '+' and two '-'.
   * Length 7 gives "|  |+--", length 3 gives "+--", and length 0 gives an empty string.
   */
  private static String buildBar(int length) {
    char[] bar = new char[length];
    for (int i=0; i<bar.length; i++) {
      if (i <= length - 4) {
        bar[i] = i%3 == 0 ? '|' : ' ';
      }
      else {
        bar[i] = i <= length - 3 ? '+' : '-';
      }
    }
    return new String(bar);
  }

  public static int getResourceRequests() {
    return originalRequests + overheadRequests;
  }

  /**
   * Float division, then rounding: 3 cached of 8 requests is 37.5, rounded to 38. With no
   * requests, 0/0 is NaN, which Math.round turns into 0.
   */
  public static int getResourceCacheHitRatio() {
    return Math.round((float) cachedResourceRequests / (float)  getResourceRequests() * 100);
  }

  public static int getOverheadCacheHitRatio() {
    // Same pattern as getResourceCacheHitRatio, over overhead requests only.
    return Math.round((float) cachedOverheadRequests / (float)  overheadRequests * 100);
  }

  public static int getDirCacheHitRatio() {
    return Math.round((float) dirCachedRequests / (float)  dirRequests * 100);
  }

  public static int getMethodReflectionCachedPercent() {
    // Computes (calls - cached) / calls as a percentage: 10 calls with 4 cached gives 60.
    return Math.round((float) (methodReflectionCalls - cachedMethodReflectionCalls) / (float)  methodReflectionCalls * 100);
  }

  public static int getFieldReflectionCachedPercent() {
    return Math.round((float) (fieldReflectionCalls - cachedFieldReflectionCalls) / (float)  fieldReflectionCalls * 100);
  }

  public static int getConstructorReflectionCachedPercent() {
    return Math.round((float) (constructorReflectionCalls - cachedConstructorReflectionCalls) / (float)  constructorReflectionCalls * 100);
  }

  public static int getLookupCachedPercent() {
    return Math.round((float) cachedLookups  / (float) lookups * 100);
  }

  /**
   * Assigned in the static block above; it has no initialiser here, so that value survives.
   */
  private static long startNanos;

	
	
	//
	// Node
	//
	private Profiler(TimingNode parent, String name) {
		// Children are keyed by name, so repeated blocks with the same name under the same parent
		// share one node and its count.
		node = (TimingNode) TimingNode.children(parent).get(name);
		if (node == null) {
			node = new TimingNode(name);
			TimingNode.children(parent).put(name, node);
		}
		pushNode(node);
	}
	
	/**
	 * Field initialisers run before the constructor body, so the node lookup and push fall inside
	 * the timed span.
	 */
	private long startTime = System.nanoTime();
	private TimingNode node;
	
	public void stop() {
		// A startTime of -1 marks a finished timer, so a second stop neither counts twice nor pops
		// another entry.
		if (startTime == -1) {
			return;
		}
		node.count++;
		node.totalNanos += System.nanoTime() - startTime;
		startTime = -1;
		popNode(node);
	}
	
	public static Profiler start2(String name) {
		if (!enabled) {
			return null;
		}
		// Any failure while creating the node is printed and turned into null, so callers must
		// check for null before calling stop.
		try {
			return new Profiler(currentNode(), name);
		}
		catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}


  /**
   * Prints the report immediately, on the calling thread.
   */
  static void dumpOnExit() {
    dumpReport();
  }

  static String bar(int length) {
    return buildBar(length);
  }
}
