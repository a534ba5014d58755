/*
 * Collects thrown exceptions keyed by hashCode in an insertion-ordered map capped at 10000
 * entries, next to a second map from the same keys to ExceptionInfo records with timestamp,
 * request id and call-frame chain. associateCallStack fills the info map and addException fills
 * the exception map, dropping exceptions whose stacks show they were made only to read a stack
 * trace. The companion "exceptions" provider lists recent exceptions through buildExceptionsInfo,
 * while this class, as "trace", returns one exception's stack with matched call-frame arguments,
 * or the fields of an object it earlier handed out by hex identity hash.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoManagerFactory;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Tracks recorded exceptions.
 */
public class ExceptionTracker implements DiagnosticsInfoProvider {
  private static final Logger LOG = LoggerFactory.getLogger("XRebel");

  /**
   * Insertion order matters: eviction at the cap removes the first key, and the undated listing
   * takes the last ten.
   */
  private final Map<Integer, Throwable> exceptionsById = Collections
          .synchronizedMap(new LinkedHashMap<Integer, Throwable>());
  /**
   * May hold keys with no stored exception, such as filtered ones, so readers check
   * exceptionsById.containsKey before using an entry.
   */
  private final Map<Integer, ExceptionInfo> callStacks = Collections
          .synchronizedMap(new HashMap<Integer, ExceptionInfo>());
  /**
   * When true, the plain-exception stack comparison is skipped; the Thread.getStackTrace check
   * still applies.
   */
  private static final boolean noFilter = ConfigProperties.getSettings().getBoolean("rebel.exception_no_filter");

  /**
   * Values of these types are reported through toString; any other non-null value is reported as a
   * hex identity reference and stored in the attribute map for later lookup.
   */
  private static final Set<Class<?>> simpleTypes = new HashSet<Class<?>>();
  static {
    simpleTypes.add(Boolean.class);
    simpleTypes.add(Byte.class);
    simpleTypes.add(Character.class);
    simpleTypes.add(Short.class);
    simpleTypes.add(Integer.class);
    simpleTypes.add(Long.class);
    simpleTypes.add(Double.class);
    simpleTypes.add(Float.class);
    simpleTypes.add(String.class);
  }

  /**
   * Constructing a tracker registers both providers, "exceptions" through the companion and
   * "trace" through this instance.
   */
  public ExceptionTracker() {
    DiagnosticsInfoManagerFactory.getInstance().addDiagnosticsInfoProvider(new ExceptionsDiagnosticsProvider(this));
    DiagnosticsInfoManagerFactory.getInstance().addDiagnosticsInfoProvider(this);
  }

  /**
   * A later call for an exception with the same hash replaces the earlier info; the request id is
   * read on the calling thread.
   */
  public void associateCallStack(Throwable err, CallFrame callStack) {
    callStacks.put(err.hashCode(), new ExceptionInfo(callStack));
  }

  /**
   * Stores the exception, unless it looks like one that was only created to obtain a stack trace.
   *
   * @param exc
   */
  public void addException(Throwable exc) {
    // Only the first exception seen under a given hash is kept; later ones with that hash return
    // here without logging.
    if (!exceptionsById.containsKey(exc.hashCode())) {
      exceptionsById.put(exc.hashCode(), exc);
    } else {
      return;
    }
    // An exception whose innermost frame is Thread.getStackTrace was created by that method and is
    // dropped again.
    StackTraceElement[] stCs = exc.getStackTrace();
    if (stCs.length > 0 && stCs[0] != null &&
        Thread.class.getName().equals(stCs[0].getClassName()) &&
        "getStackTrace".equals(stCs[0].getMethodName())) {
      exceptionsById.remove(exc.hashCode());
      return;
    }
    
    // Only the exact classes Throwable, Exception and RuntimeException are checked, not their
    // subclasses.
    if (!noFilter && exc.getCause() == null &&
        (exc.getClass().equals(Throwable.class) ||
         exc.getClass().equals(Exception.class) ||
         exc.getClass().equals(RuntimeException.class))) {

      // Plain exceptions without a cause may have been created only to obtain a stack trace
      // (for example when creating a logger); filter them out
      Exception newExc = new Exception();
      exceptionsById.put(newExc.hashCode(), newExc);
      // The probe's stack is the current stack, which shares its outer frames with exc's stack
      // when exc was created further down this same call path.
      StackTraceElement[] stCs2 = newExc.getStackTrace();
      exceptionsById.remove(newExc.hashCode());
      
      // Example: stCs has 3 frames and stCs2 has 8, so stCs2[5] lines up with stCs[0] and is
      // compared by file and method name only, because line numbers differ; two null names count
      // as a match.
      boolean remove = stCs2.length > stCs.length;
      if (remove) {
        StackTraceElement st21 = stCs2[stCs2.length - stCs.length];
        StackTraceElement stC1 = stCs[0];
        remove = st21 != null && stC1 != null &&
          (st21.getFileName() == stC1.getFileName()
            || st21.getFileName() != null && st21.getFileName().equals(stC1.getFileName())) &&
          (st21.getMethodName() == stC1.getMethodName()
            || st21.getMethodName() != null && st21.getMethodName().equals(stC1.getMethodName()));
      }

      if (remove) {
        // The remaining frames of exc, counted from the outermost, must equal the probe's
        // outermost frames exactly, line numbers included.
        for (int i = 1; i < stCs.length; i++) {
          StackTraceElement st2 = stCs2[stCs2.length - i];
          StackTraceElement stC = stCs[stCs.length - i];
          if ((stC != null && st2 == null) || (stC == null && st2 != null) ||
              !stC.equals(st2)) {
            remove = false;
            break;
          }
        }
        if (remove) {
          remove = false;
          // With the example above, j runs from 3 to 8 and reads probe indices 5 down to 0, so any
          // getStackTrace method still on the current stack at or above the creation point marks
          // exc as a stack-trace probe.
          for (int j = stCs.length; j <= stCs2.length; j++) {
            StackTraceElement st = stCs2[stCs2.length - j];
            if (st != null && "getStackTrace".equals(st.getMethodName())) {
              LOG.trace("Found method: {}.{}", st.getClassName(), st.getMethodName());
              remove = true;
              break;
            }
          }
        }
        if (remove) {
          LOG.info("Do not add exception {}, it was probably used to create a logger",
              MiscUtil.identityToString(exc));
          exceptionsById.remove(exc.hashCode());
          return;
        }
      }

    }

    LOG.info("Adding new exception " + MiscUtil.identityToString(exc)
            + " with id: " + identityHash(exc)
            + ", total count is " + exceptionsById.size());

    // One entry is evicted per add once the size passes 10000; the first key in insertion order is
    // the oldest kept, and its info entry goes with it. Iterating a synchronizedMap's key set
    // needs the map's lock.
    if (exceptionsById.size() > 10000) {
      Throwable rEx;
      synchronized (exceptionsById) {
        rEx = exceptionsById.remove(exceptionsById.keySet().iterator().next());
      }
      callStacks.remove(rEx.hashCode());
      LOG.trace("Removing oldest: {}", identityHash(rEx));
    }
  }

  /**
   * With no second id element it returns the last ten added; with a numeric one, exceptions whose
   * info timestamp is later than that millisecond value; with a non-numeric one, the
   * NumberFormatException path matches it against each request's hex identity hash.
   */
  public DiagnosticsInfo buildExceptionsInfo(String id, String[] extendedId) {
    final long now = System.currentTimeMillis();
    List<Throwable> exceptions = new ArrayList<Throwable>();

    try {
      if (extendedId == null || extendedId.length < 2) {
        synchronized (exceptionsById) {
          // Copying the values under the lock lets subList take the last ten: 25 stored gives
          // indices 15 to 24, and 4 stored gives all four.
          exceptions.addAll(new ArrayList<Throwable>(exceptionsById.values()).subList(
                  Math.max(exceptionsById.size() - 10, 0), exceptionsById.size()));
        }
      } else {
        long date = Long.parseLong(extendedId[1]);
        synchronized (callStacks) {
          for (Map.Entry<Integer, ExceptionInfo> ent : callStacks.entrySet()) {
            if (ent.getValue().getTimestamp() > date && exceptionsById.containsKey(ent.getKey())) {
              exceptions.add(exceptionsById.get(ent.getKey()));
            }
          }
        }
      }
    } catch (NumberFormatException ex) {
      synchronized (callStacks) {
        for (Map.Entry<Integer, ExceptionInfo> ent : callStacks.entrySet()) {
          if (ent.getValue().getRequestId() != null &&
                  identityHash(ent.getValue().getRequestId()).equals(extendedId[1]) &&
                  exceptionsById.containsKey(ent.getKey())) {
            exceptions.add(exceptionsById.get(ent.getKey()));
          }
        }
      }
    }

    // The empty-result message quotes the request text only when one was given.
    if (exceptions.size() == 0) {
      if (extendedId != null && extendedId.length >= 2) {
        return new DiagnosticsInfo("exceptions", "No exceptions found from request '" + extendedId[1] + "'");
      } else {
        return new DiagnosticsInfo("exceptions", "No exceptions found");
      }
    }

    List<DiagnosticsInfo> content = new ArrayList<DiagnosticsInfo>();
    // The first child is the time this listing was built, separate from each exception's own date.
    content.add(new DiagnosticsInfo("date", Long.toString(now)));

    for (Throwable exc : exceptions) {
      DiagnosticsInfo excInfo = new DiagnosticsInfo("exception");
      excInfo.addChild(new DiagnosticsInfo("class", exc.getClass().getName()));
      excInfo.addChild(new DiagnosticsInfo("simpleClass", exc.getClass().getSimpleName()));
      excInfo.addChild(new DiagnosticsInfo("message", exc.getMessage()));
      excInfo.addChild(new DiagnosticsInfo("ref", identityHash(exc)));
      // System.identityHashCode(null) is 0, so an exception without a cause reports "0".
      excInfo.addChild(new DiagnosticsInfo("cause-ref", identityHash(exc.getCause())));

      // Each listed exception needs an info entry under the same hash, because its timestamp and
      // request id are read from it.
      ExceptionInfo excInfo2 = callStacks.get(exc.hashCode());
      excInfo.addChild(new DiagnosticsInfo("date", Long.toString(excInfo2.getTimestamp())));
      excInfo.addChild(new DiagnosticsInfo("requestRef", identityHash(excInfo2.getRequestId())));

      content.add(excInfo);
    }

    DiagnosticsInfo ret = new DiagnosticsInfo(id, content);

    return ret;
  }

  /**
   * extendedId[1] selects a stored exception by hex identity hash and a third element switches to
   * describing a referenced object; without a second element the result is null.
   */
  public DiagnosticsInfo getDiagnosticsInfo(String[] extendedId) {
    if (extendedId != null && extendedId.length >= 2) {
      Throwable exc = null;
      synchronized (exceptionsById) {
        for (Throwable chk : exceptionsById.values()) {
          if (extendedId[1].equals(identityHash(chk))) {
            exc = chk;
            break;
          }
        }
      }
      if (exc == null) {
        return new DiagnosticsInfo(getId(), "Exception with id '" + extendedId[1] + "' not found");
      }
      LOG.trace("Found exception by id : {}", exc);

      if (extendedId.length > 2) {
        return buildObjectInfo(exc, extendedId);
      }

      List<DiagnosticsInfo> ret = new ArrayList<DiagnosticsInfo>();

      ret.add(new DiagnosticsInfo("ref", identityHash(exc)));
      ret.add(new DiagnosticsInfo("class", exc.getClass().getName()));

      // The info entry must exist, since both its call stack and its attribute map are read.
      CallFrame callStack = callStacks.get(exc.hashCode()).getCallStack();
      Map<String, Object> attributes = callStacks.get(exc.hashCode()).getAttributes();

      // Stack elements run from innermost outward and the frame chain runs from the latest push
      // through its parents, so each element searches from where the previous match stopped.
      for (StackTraceElement st : exc.getStackTrace()) {
        DiagnosticsInfo stInfo = new DiagnosticsInfo("stack");
        stInfo.addChild(new DiagnosticsInfo("class", st.getClassName()));
        stInfo.addChild(new DiagnosticsInfo("method", st.getMethodName()));
        stInfo.addChild(new DiagnosticsInfo("line", Integer.toString(st.getLineNumber())));
        stInfo.addChild(new DiagnosticsInfo("file", st.getFileName()));

        if (callStack != null) {
          CallFrame myCallStack = callStack;
          while (myCallStack != null) {
            // A frame matches on method name, and on class name only where it carries an owner or
            // a receiver; with neither, any class with that method name matches.
            if (myCallStack.getName().equals(st.getMethodName())) {
              if (myCallStack.getOwner() == null || myCallStack.getOwner().equals(st.getClassName())) {
                if (myCallStack.getReceiver() == null || myCallStack.getReceiver().getClass().getName().equals(st.getClassName())) {
                  break;
                }
              }
            }
            myCallStack = myCallStack.getParent();
          }
          // When no frame matches, callStack stays unchanged, so the next element searches the
          // same range.
          if (myCallStack != null) {
            if (myCallStack.getReceiver() != null) {
              stInfo.addChild(new DiagnosticsInfo("ref", identityHash(myCallStack.getReceiver())));
              // Storing the object under its hex hash lets a later request pass that hash as the
              // third id element to list its fields.
              attributes.put(identityHash(myCallStack.getReceiver()), myCallStack.getReceiver());
            }
            Object[] args = myCallStack.getArguments();
            if (args != null) {
              for (Object arg : args) {
                DiagnosticsInfo argInfo = new DiagnosticsInfo("param");
                if (arg == null) {
                  argInfo.addChild(new DiagnosticsInfo("null"));
                } else {
                  argInfo.addChild(new DiagnosticsInfo("class", arg.getClass().getName()));
                  if (arg.getClass().isPrimitive() || simpleTypes.contains(arg.getClass())) {
                    argInfo.addChild(new DiagnosticsInfo("value", arg.toString()));
                  } else {
                    argInfo.addChild(new DiagnosticsInfo("ref", identityHash(arg)));
                    attributes.put(identityHash(arg), arg);
                  }
                }
                stInfo.addChild(argInfo);
              }
            }
            // Outer stack elements then search only above the matched frame.
            callStack = myCallStack.getParent();
          }
        }

        ret.add(stInfo);
      }

      return new DiagnosticsInfo(getId(), ret);
    }
    return null;
  }

  /**
   * Walks the declared fields of the object's class and each superclass up to Object, private and
   * static ones included; non-simple values join the attribute map, so each drill-down makes more
   * objects reachable.
   */
  private DiagnosticsInfo buildObjectInfo(Throwable exc, String[] extendedId) {
    Map<String, Object> attributes = callStacks.get(exc.hashCode()).getAttributes();

    // Only hashes recorded in this exception's own attribute map are found here.
    Object obj = attributes.get(extendedId[2]);
    if (obj == null) {
      return new DiagnosticsInfo("error", "Couldn't find the referenced object '" + extendedId[2] + "'");
    }
    Class<?> clazz = obj.getClass();

    List<DiagnosticsInfo> ret = new ArrayList<DiagnosticsInfo>();

    ret.add(new DiagnosticsInfo("ref", identityHash(obj)));
    ret.add(new DiagnosticsInfo("class", clazz.getName()));

    while (!Object.class.equals(clazz)) {
      Field[] fields = clazz.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        DiagnosticsInfo fieldInfo = new DiagnosticsInfo("field");
        fieldInfo.addChild(new DiagnosticsInfo("class", fields[i].getType().getName()));
        fieldInfo.addChild(new DiagnosticsInfo("name", fields[i].getName()));

        try {
          // If access or reading fails, the error is logged and the field entry is still added,
          // without a value.
          fields[i].setAccessible(true);
          Object value = fields[i].get(obj);
          if (value == null) {
            fieldInfo.addChild(new DiagnosticsInfo("null"));
          } else if (fields[i].getType().isPrimitive() || simpleTypes.contains(fields[i].getType())) {
            fieldInfo.addChild(new DiagnosticsInfo("value", value.toString()));
          } else {
            fieldInfo.addChild(new DiagnosticsInfo("ref", identityHash(value)));
            attributes.put(identityHash(value), value);
          }
        } catch (Exception e) {
          LOG.error(e);
        }

        ret.add(fieldInfo);
      }
      clazz = clazz.getSuperclass();
    }

    return new DiagnosticsInfo(getId(), ret);
  }

  /**
   * Also the id this instance registers under and the id placed on single-exception responses.
   */
  public String getId() {
    return "trace";
  }

  /**
   * Hex string of the identity hash, used as the public id for exceptions, requests and objects.
   */
  private String identityHash(Object obj) {
    return Integer.toHexString(System.identityHashCode(obj));
  }
}
