package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Some utilities for filtering out stack frames of the debugged JVM.
 */
public class StackFrameUtil implements RebelConstants {

  private static final Logger log = Logger.getLogger("sfu");

  /**
   * A convenient method to filter stack frames depending on the type of the VM.
   * 
   * @param vm The virtual machine to which the stack frames belong.
   * @param frames The stack frames to be filtered.
   * 
   * @return List<StackFrame> as returned by one of the filtering methods.
   */
  public static List<StackFrame> filter(JRVirtualMachine vm, List<StackFrame> frames) {
    return vm.isGriffin() ? filterGriffin(vm, frames) : filterRebel(vm, frames);
  }

  /**
   * Filters the stack frames of a Griffin VM.
   * <ul>
   * <li>Forwarding methods are removed together with the frames of the method
   * that called them, until that method's name is seen again.</li>
   * <li>Frames on JRebel lines are removed, except the first one.</li>
   * </ul>
   * 
   * @param vm Virtual machine, to which the stack frames belong to.
   * @param frames the list of stack frames
   * @return list of stack frames after filtering
   */
  public static List<StackFrame> filterGriffin(JRVirtualMachine vm, List<StackFrame> frames) {
    // The caller's list is copied, so it is never reordered. Reversing walks from the outermost
    // caller towards the top frame, so each caller is seen before the method it called.
    frames = new ArrayList<StackFrame>(frames);
    Collections.reverse(frames);
    // Decremented before use, so each frame keeps its position in the original list. For three
    // frames that is 2, 1, 0, and the numbering holds even when invalid frames are dropped.
    int index = frames.size();
    boolean skipElements = false;
    String searchMethodName = "";
    LinkedList<StackFrame> result = new LinkedList<StackFrame>();
    Iterator<StackFrame> frameIterator = frames.iterator();
    while (frameIterator.hasNext()) {
      StackFrame sf = frameIterator.next();
      index--;
      String methodName;
      try {
        // This can throw an exception when the stack isn't frozen anymore.
        Location loc = sf.location();
        String declType = loc.declaringType().name();
        int lineNumber = loc.lineNumber();
        methodName = loc.method().name();
      } catch (InvalidStackFrameException e) {
        // frame is not valid anymore
        if (log.isEnabled()) {
          log.log("Invalid stackframe (dropping): " + sf);
          log.error(e);
        }
        continue;
      } catch (InternalError e) {
        if (log.isEnabled()) {
          log.log("Stepping error (dropping stack frame): " + sf);
          log.error(e);
        }
        continue;
      }
      if (skipElements) {
        if (!searchMethodName.equals(methodName)) {
          continue;
        } else {
          skipElements = false;
        }
      }
      // The frame at the head of result was added just before this one, so it is this method's
      // caller. It is dropped, and later frames are skipped until the next frame of a method with
      // that name, which is kept.
      if (isForwardingMethod(methodName)) {
        // Don't add the current method, but omit the frame above it also
        StackFrame removedFrame = result.removeFirst();
        // Save the name of the method to be removed from the list ...
        searchMethodName = removedFrame.location().method().name();
        // ... and indicate that we want to skip frames until this name is
        // found again
        skipElements = true;
        continue;
      }
      // addFirst undoes the reversal, so result ends with the top frame first.
      result.addFirst(JRWrapper.wrap(vm, sf, index));
    }
    // Remove all frames on JRebel lines except the first one
    boolean first = true;
    Iterator<StackFrame> resultIterator = result.iterator();
    while (resultIterator.hasNext()) {
      StackFrame sf = resultIterator.next();
      int lineNumber = sf.location().lineNumber();
      // first is cleared after the first element whatever its line, so only the top frame can stay
      // on a JRebel line.
      if (!first && isRebelLine(lineNumber)) {
        resultIterator.remove();
      }
      first = false;
    }
    return result;
  }

  /**
   * Tests whether the method is one of the forwarding invoke methods.
   * 
   * @param methodName Method name to check.
   * @return True if the method is a forwarding method.
   */
  private static boolean isForwardingMethod(String methodName) {
    return "invokeWithNoParams".equals(methodName)
        || "invokeWithOneParam".equals(methodName) || "invokeWithParams2".equals(methodName)
        || "invokeNewConstructorNoParams".equals(methodName)
        || "invokeNewConstructorOneParam".equals(methodName) || "invokeNewConstructor2".equals(methodName);
  }

  /**
   * Filters the stack frames using JRebel class name conventions.
   * <ul>
   * <li>Frames of accessor classes are dropped.</li>
   * <li>Frames on JRebel entry point lines are removed.</li>
   * </ul>
   * 
   * @param vm Virtual machine, to which the stack frames belong to.
   * @param frames the list of stack frames
   * @return list of stack frames after filtering
   */
  public static List<StackFrame> filterRebel(JRVirtualMachine vm, List<StackFrame> frames) {
    frames = new ArrayList<StackFrame>(frames);
    Collections.reverse(frames);
    int index = frames.size();
    List<StackFrame> result = new ArrayList<StackFrame>();
    // A frame of a versioned class gets the nearest non-versioned frame below it as proxy. A
    // non-versioned frame is its own proxy. This stays null until a non-versioned frame is seen.
    StackFrame proxyFrame = null;
    Iterator<StackFrame> frameIterator = frames.iterator();
    while (frameIterator.hasNext()) {
      StackFrame sf = frameIterator.next();
      index--;
      String declType;
      try {
        // This can throw an exception when the stack isn't frozen anymore.
        Location loc = sf.location();
        declType = loc.declaringType().name();
        int lineNumber = loc.lineNumber();
      } catch (InvalidStackFrameException e) {
        // frame is not valid anymore
        if (log.isEnabled()) {
          log.log("Invalid stackframe (dropping): " + sf);
          log.error(e);
        }
        continue;
      } catch (InternalError e) {
        if (log.isEnabled()) {
          log.log("Stepping error (dropping stack frame): " + sf);
          log.error(e);
        }
        continue;
      }
      if (RebelConventions.isAccessorClassName(declType)) {
        continue;
      }
      if (!RebelConventions.isVersionedClassName(declType)) {
        proxyFrame = sf;
      }
      result.add(vm.stackFrame(sf, index, proxyFrame));
    }
    // remove jRebel entry points from stack frame
    int position = 0;
    // A removal does not advance position, because the next frame shifts into the freed slot.
    while (position < result.size()) {
      Location loc = result.get(position).location();
      switch (loc.lineNumber()) {
      // On line 1000 only __jr_*_selector__ methods are removed; other methods on that line are
      // kept.
      case 1000:
        // remove the __jr_*_selector__ frame
        String methodName = loc.method().name();
        if (methodName.startsWith("__jr_") && methodName.endsWith("_selector__")) {
          result.remove(position);
          continue;
        }
        position++;
        continue;
      case 50001:
        result.remove(position);
        continue;
      case 50002:
        result.remove(position);
        continue;
      case 50003:
        result.remove(position);
        continue;
      // Lines 65532 to 65534 are kept here, although isRebelLine matches them.
      case LINE_STEP_INTO:
        result.remove(position);
        continue;
      default:
        position++;
        continue;
      }
    }
    // result was built bottom frame first; this restores top frame first.
    Collections.reverse(result);
    return result;
  }

  /**
   * Filter out all JRebelled locations
   * 
   * @param locs
   * @param stratum
   * @return the input list without all JRebelled locations
   * @throws AbsentInformationException
   */
  public static List<Location> filterJRebelledStringNumbers(List<Location> locs, String stratum) throws AbsentInformationException {
    List<Location> result = new ArrayList<Location>(locs.size());
    for (Location l : locs) {
      // A null stratum reads the line number of the default stratum. The order of locs is kept.
      if (isRebelLine(stratum == null ? l.lineNumber() : l.lineNumber(stratum)) == false) {
        result.add(l);
      }
    }
    return result;

  }

  /**
   * Find the first non-JRebelled Location
   * 
   * @param defaultLocation Default to use, if no non-JRebelled Locations are available
   * @return non-JRebelled location if exists, the Default otherwise
   */
  public static Location findFirstNonGeneratedLocation(Location defaultLocation) {
    Location result = defaultLocation;
    // The search runs only when the default sits on a JRebel line. If the method has no line
    // information, or every line is a JRebel line, the default is returned.
    if (isRebelLine(defaultLocation.lineNumber())) {
      try {
        List<Location> locations = filterJRebelledStringNumbers(result.method().allLineLocations(), null);
        if (!locations.isEmpty()) {
          result = locations.get(0);
        }
      } catch (AbsentInformationException ex) {
        // No locations exist for the generated method
      }
    }
    return result;
  }

  public static boolean isRebelLine(int lineNumber) {
    // && binds tighter than ||, so this matches 50001 to 50003 and 65531 to 65534.
    return lineNumber >= 50001 && lineNumber <= 50003 || lineNumber == LINE_STEP_INTO
        || lineNumber == LINE_STEP_OVER || lineNumber == LINE_STEP_OUT || lineNumber == LINE_STEP_INTO_SAME_TYPE;
  }

}
