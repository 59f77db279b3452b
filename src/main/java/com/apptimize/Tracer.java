/*
 * Records nested per-thread call traces and writes them as timed lines to a log file. Each public
 * trace method pushes an entry onto the calling thread's ThreadState, and popTrace takes it off
 * and writes it with its duration. Entries nested deeper than maxDepth are written as soon as they
 * are pushed. Every write locks on the writer and arranges one delayed FlushTask on the main
 * looper. Any exception in a trace call goes to logFailure, which sets the static disabled flag so
 * later trace calls return early. All of this runs only when Config.tracingEnabled, and
 * getInstance shares one lazily built Tracer.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A method tracer. Writes timing and thread information for traced calls
 * to a log file in the app's files directory.
 */
public class Tracer {

  /**
   * Per-thread state keyed by thread id, null when tracing is off; currentThreadState locks on it,
   * and every path there passes a tracingEnabled check or a non-null writer first.
   */
  private EntryLruCache threadStates;
  /**
   * Cache of Method.toString() results, so each method's text is built once; null when tracing is
   * off.
   */
  private Map<Method, String> methodNames;
  private static final ConcurrentHashMap<Class<?>, String> classNameCache;
  /**
   * Per-method decision from isTraced, stored as 1L for traced and 0L for skipped.
   */
  private Map<Method, Long> methodFlags;
  /**
   * Baseline for every timestamp written; lines show microseconds elapsed since construction.
   */
  private long startNanos;
  /**
   * Null when tracing is off or the file could not be opened, and then every write path does
   * nothing; it also serves as the lock around each write.
   */
  OutputStreamWriter writer;
  /**
   * Read and set only by scheduleFlush, which runs under the writer lock; while true, no further
   * flush task is posted.
   */
  boolean flushScheduled;
  private Handler handler;
  /**
   * Static and process-wide: logFailure sets it after any trace failure, and nothing in this class
   * clears it afterwards.
   */
  private static boolean disabled = false;
  /**
   * Stack slots per thread; a push at this depth or deeper is written immediately instead of
   * waiting for its pop.
   */
  static int maxDepth;
  static int maxEntries;
  private static Tracer instance = null;

  /**
   * isTraced skips any method whose name equals one of these four; skipName1 comes from
   * HookRegistry.getLabel() and the rest from the decoded data.
   */
  private static String skipName1;
  private static String skipName2;
  private static String skipName3;
  private static String skipName4;
  /**
   * Written before the detail text to mark the TraceKind of each line.
   */
  private static String callLabel;
  private static String objectLabel;
  private static String resultLabel;
  private static String thrownLabel;
  private static String eventLabel;

  /**
   * The collections are allocated only when tracing is on, so in that case they are all non-null.
   */
  private Tracer(Context context) {
    EntryLruCache cache = Config.tracingEnabled?new EntryLruCache(this):null;
    HashMap methodPairs = null;
    try {
      this.threadStates = cache;
      methodPairs = Config.tracingEnabled?new HashMap():null;
    } catch (Exception e) {
      throw e;
    }

    HashMap methodFlags = null;

    try {
      this.methodNames = methodPairs;
      methodFlags = Config.tracingEnabled?new HashMap():null;
    } catch (Exception e) {
      throw e;
    }

    this.methodFlags = methodFlags;
    this.writer = null;
    this.flushScheduled = false;
    // Bound to the main looper, so the delayed flush task runs on the main thread.
    this.handler = new Handler(Looper.getMainLooper());
    this.startNanos = System.nanoTime();
    if(Config.tracingEnabled) {
      try {
        Logger.debug(tag, strings[2] + context.getFilesDir().getAbsolutePath());
        File file = new File(context.getFilesDir().getAbsolutePath(), strings[1]);
        // The old file is deleted before being reopened in append mode, so each Tracer starts with
        // an empty log.
        file.delete();
        this.writer = new OutputStreamWriter(new FileOutputStream(file, true), strings[0]);
        System.out.println(strings[5] + this.writer + strings[4] + file);
      } catch (Exception ex) {
        Logger.warn(tag, strings[3], ex);
      }
    }

  }

  /**
   * Pushes a CALL entry unless tracing is off, disabled, the method is null or its name is
   * skipped; each push should be matched by one popTrace on the same thread so depth returns to
   * its earlier value.
   */
  public void logMethod(Method method, int threshold) {
    try {
      try {
        if(Config.tracingEnabled) {
          try {
            if(disabled || method == null) {
              return;
            }
          } catch (Exception e) {
            throw e;
          }

          try {
            if(!this.isTraced(method)) {
              return;
            }
          } catch (Exception e) {
            throw e;
          }

          this.pushTrace(TraceKind.CALL, this.describeMethod(method));
        }
      } catch (Exception e) {
        throw e;
      }
    } catch (Exception e) {
      this.logFailure(e);

    }

  }

  /**
   * Pushes an OBJECT entry described by describe(value); like every push it raises depth and needs
   * a matching popTrace.
   */
  public void traceValue(Object value) {
    try {
      if(Config.tracingEnabled && !disabled) {
        this.pushTrace(TraceKind.OBJECT, this.describe(value));
      }
    } catch (Exception e) {
      this.logFailure(e);
    }

  }

  /**
   * Pushes a RESULT entry for the given value, to be closed by popTrace.
   */
  public void traceResult(Object result) {
    try {
      if(Config.tracingEnabled && !disabled) {
        this.pushTrace(TraceKind.RESULT, this.describe(result));
      }
    } catch (Exception e) {
      this.logFailure(e);
    }

  }

  /**
   * Pushes a THROWN entry for the given object, to be closed by popTrace.
   */
  public void traceThrown(Object thrown) {
    try {
      if(Config.tracingEnabled && !disabled) {
        this.pushTrace(TraceKind.THROWN, this.describe(thrown));
      }
    } catch (Exception e) {
      this.logFailure(e);
    }

  }

  /**
   * Pushes an EVENT entry named through describe, to be closed by popTrace.
   */
  public void traceEvent(NamedComponent event) {
    try {
      if(Config.tracingEnabled && !disabled) {
        this.pushTrace(TraceKind.EVENT, this.describe(event));
      }
    } catch (Exception e) {
      this.logFailure(e);
    }

  }

  /**
   * Goes through the static current field, not instance, and does nothing while current is null.
   */
  public static void log(String message) {
    if(current == null) {
      return;
    }

    current.writeLine(message);

  }

  /**
   * Writes a free-form line with the thread name, id and current depth and the elapsed time; it
   * leaves depth unchanged and does not check disabled, only that writer exists.
   */
  private void writeLine(String message) {
    if(this.writer != null) {
      ThreadState state = this.currentThreadState();
      synchronized(this.writer) {
        try {
          // Elapsed time is in microseconds: 2,500,000 ns since startNanos prints as 2500.
          this.writer.write(state.name + "" + state.id + "" + state.depth + " " + (System.nanoTime() - this.startNanos) / 1000L + strings[14] + message + "\n");
          this.scheduleFlush();
        } catch (Exception e) {
          Logger.error(tag, strings[13], e);
        }
      }
    }

  }

  private void pushTrace(TraceKind kind, String detail) {
    ThreadState state = this.currentThreadState();
    // Once a thread is suppressed, nested pushes only raise the counter and popTrace lowers it, so
    // pairs stay balanced without touching depth or the stack.
    if(state.suppressed > 0) {
      ++state.suppressed;
    } else {
      this.recordEntry(state, kind, detail, System.nanoTime());
    }

  }

  public void popTrace() {
    try {
      try {
        if(Config.tracingEnabled) {
          try {
            if(disabled) {
              return;
            }
          } catch (Exception e) {
            throw e;
          }

          ThreadState state = this.currentThreadState();
          if(state.suppressed > 0) {
            --state.suppressed;
          } else if(state.depth > 0) {
            --state.depth;
            // With maxDepth 4, the push at depth 4 was already written by recordEntry; its pop
            // brings depth back to 4 and returns, and the next pop (to 3) writes entries[3] with
            // its duration.
            if(state.depth >= maxDepth) {
              return;
            }

            // After the decrement, depth indexes the entry pushed most recently on this thread.
            long startTime = state.entries[state.depth].startTime;
            long duration = System.nanoTime() - state.entries[state.depth].startTime;
            this.writeTrace(state.name, state.id, state.entries[state.depth].kind, state.entries[state.depth].detail, state.depth, startTime, duration);
          }
        }
      } catch (Exception e) {
        throw e;
      }
    } catch (Exception e) {
      this.logFailure(e);
    }

  }

  private void recordEntry(ThreadState state, TraceKind kind, String detail, long timestamp) {
    int depth = state.depth;
    // Slots below maxDepth hold the entry until its pop; each TraceEntry object is created once
    // per slot and then reused.
    if(depth < maxDepth) {
      if(state.entries[depth] == null) {
        state.entries[depth] = new TraceEntry(this);
      }

      state.entries[depth].kind = kind;
      state.entries[depth].detail = detail;
      state.entries[depth].startTime = timestamp;
    } else {
      // Written at once with duration -1, which prints as 0 because -1 / 1000 truncates toward
      // zero.
      this.writeTrace(state.name, state.id, kind, detail, depth, System.nanoTime(), -1L);
    }

    // Depth rises even past maxDepth so that the matching pops stay aligned.
    ++state.depth;
  }

  private ThreadState currentThreadState() {
    Long threadId = Thread.currentThread().getId();
    synchronized(this.threadStates) {
      // Lookup and insertion happen under one lock, so each thread id maps to a single
      // ThreadState.
      ThreadState state = this.threadStates.get(threadId);
      if(state == null) {
        state = new ThreadState(this, threadId, Thread.currentThread().getName());
        this.threadStates.put(threadId, state);
      }

      return state;
    }
  }

  private String describeMethod(Method method) {
    synchronized(this.methodNames) {
      // Method.toString() is built once per Method and reused from then on.
      String name = this.methodNames.get(method);

      if(name == null) {
        name = method.toString();
        this.methodNames.put(method, name);
      }

      return name;
    }
  }

  /**
   * Returns strings[16] when nothing better is found, including for null, where ob.getClass()
   * throws and the exception is swallowed.
   */
  private String describe(Object ob) {
    String description = strings[16];

    try {
      // The checks run in order, so an object of more than one of these types is described by the
      // first that matches.
      if(ob instanceof AbstractTask) {
        description = ((AbstractTask)ob).getDescription();
      } else if(ob instanceof SignatureSource) {
        description = ((SignatureSource)ob).signature();
      } else if(ob instanceof NamedComponent) {
        description = ((NamedComponent)ob).getName();
      } else {
        // Describes the reflected Method object found by that name; the method itself is not
        // invoked.
        description = ob.getClass().getMethod(strings[15]).toString();
      }
    } catch (Exception ignored) {
    }

    return description;
  }

  private boolean isTraced(Method method) {
    Long flag;
    synchronized(this.methodFlags) {
      flag = this.methodFlags.get(method);

      // Decided once per Method: it is traced unless its name equals one of the four skip names.
      if(flag == null) {
        String methodName = method.getName();
        flag = !ObjectUtil.equal(skipName1, methodName) && !ObjectUtil.equal(skipName2, methodName) && !ObjectUtil.equal(skipName3, methodName) && !ObjectUtil.equal(skipName4, methodName) ? 1L : 0L;
        this.methodFlags.put(method, flag);
      }
    }

    return flag.longValue() == 1L;
  }

  private void writeTrace(String threadName, long threadId, TraceKind kind, String detail, int depth, long startTime, long duration) {
    if(this.writer != null) {
      synchronized(this.writer) {
        try {
          // Stays strings[10] for any kind not listed below, null included.
          String label = strings[10];
          if(kind == TraceKind.CALL) {
            label = callLabel;
          } else if(kind == TraceKind.OBJECT) {
            label = objectLabel;
          } else if(kind == TraceKind.RESULT) {
            label = resultLabel;
          } else if(kind == TraceKind.THROWN) {
            label = thrownLabel;
          } else if(kind == TraceKind.EVENT) {
            label = eventLabel;
          }

          // Times are in microseconds: a start 1,200,000 ns after startNanos and a duration of
          // 350,000 ns print as 1200 and 350.
          this.writer.write(threadName + "" + threadId + "" + depth + " " + (startTime - this.startNanos) / 1000L + strings[11] + duration / 1000L + strings[9] + label + " " + detail + "\n");
          this.scheduleFlush();
        } catch (Exception e) {
          Logger.error(tag, strings[12], e);
        }
      }
    }

  }

  /**
   * Both callers hold the writer lock, so the flag check and set are not interleaved; at most one
   * 5000 ms task is pending while the flag is true.
   */
  private void scheduleFlush() {
    if(!this.flushScheduled) {
      this.handler.postDelayed(new FlushTask(this), 5000L);
      this.flushScheduled = true;
    }

  }

  private void logFailure(Exception e) {
    // Set first so that other trace calls return early even if the logging below fails.
    disabled = true;

    try {
      if(this.writer != null) {
        synchronized(this.writer) {
          try {
            this.writer.write(strings[8] + e.getMessage() + " " + Logger.stackTraceOf(e) + "\n");
            // Flushed at once instead of waiting for the scheduled flush task.
            this.writer.flush();
          } catch (Exception ex) {
            Logger.error(tag, strings[7], ex);
          }
        }
      }

      Logger.error(tag, strings[6], e);
    } catch (Exception ignored) {
    }

  }

  /**
   * Returns "" when tracing is off; o must be non-null because its class is read outside any try
   * block. The result is cached per class of o.
   */
  public static String callerLocation(Object o) {
    try {
      if(classNameCache == null) {
        return "";
      }
    } catch (Exception e) {
      throw e;
    }

    String name = classNameCache.get(o.getClass());
    if(name == null) {
      try {
        name = strings[19];
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        for(int index = 0; index < stackTrace.length; ++index) {
          try {
            // The first frame whose file name equals strings[17] marks the tracer itself; the
            // frame two below it is taken as the caller.
            if(stackTrace[index].getFileName().equals(strings[17])) {
              if(index + 2 >= stackTrace.length) {
                break;
              }

              name = stackTrace[index + 2].getFileName() + "" + stackTrace[index + 2].getLineNumber();
              String fileName = stackTrace[index + 2].getFileName();

              // Later frames from the same file are scanned for the first class that passes
              // hasNumericSuffix, whose class and method names are then prefixed to the location.
              for(int frame = index + 3; frame < stackTrace.length; ++frame) {
                try {
                  if(!ObjectUtil.equal(fileName, stackTrace[frame].getFileName())) {
                    continue;
                  }
                } catch (Exception e) {
                  throw e;
                }

                String className = stackTrace[frame].getClassName();

                try {
                  if(className != null && !hasNumericSuffix(className)) {
                    int dot = className.lastIndexOf("");
                    if(dot != -1) {
                      className = className.substring(dot + 1);
                    }

                    name = "" + className + "" + stackTrace[frame].getMethodName() + "" + name;
                    break;
                  }
                } catch (Exception e) {
                  throw e;
                }
              }
              // Only the first marker frame is used.
              break;
            }
          } catch (Exception e) {
            throw e;
          }
        }

        // A class with no marker frame still caches strings[19], so the stack is not walked again
        // for it.
        classNameCache.put(o.getClass(), name);
      } catch (Exception e) {
        // On any exception, for example a frame whose getFileName() returns null, strings[18] is
        // returned and nothing is cached, so the next call tries again.
        name = strings[18];
      }
    }

    return name;
  }

  private static boolean hasNumericSuffix(String className) {
    int offset = 0;

    while(offset < className.length()) {
      int dot = className.indexOf("", offset);
      if(dot < 0 || dot == className.length() - 1) {
        break;
      }

      // 48 and 57 are the char codes of '0' and '9'.
      if(className.charAt(dot + 1) >= 48 && className.charAt(dot + 1) <= 57) {
        return true;
      }

      offset = dot + 1;
    }

    return false;
  }

  /**
   * The first caller's context fixes the log file location; contexts passed later are ignored.
   */
  public static Tracer getInstance(Context context) {
    if(Tracer.instance == null) {
      Tracer.instance = new Tracer(context);
    }

    return Tracer.instance;
  }

  /**
   * Used only by log, separately from the instance that getInstance returns.
   */
  public static Tracer current = null;
  public static int counter = 0;
  /**
   * Logger tag set in the static block below.
   */
  static final String tag;

  private static final String[] strings;

  // Decodes the string table and the name and label constants.
  static {

    String[] table = new String[20];
    int offset = 0;

    int n = -1;
    String s = "";
    int i = 0;
    char[] ca;
    int cl;
    int k;
    decodeTable:
    while (true) {
      ca = s.toCharArray();
      cl = ca.length;
      k = 0;
      for (; k < cl; ++k) {
        char c = ca[k];
        // Uses the same key cycle as LifecycleTracker but with different key values, repeating
        // every five chars.
        switch (k % 5) {
          case 0:
            i = 87;
            break;
          case 1:
            i = 97;
            break;
          case 2:
            i = 121;
            break;
          case 3:
            i = 108;
            break;
          default:
            i = 114;
            break;
        }
        ca[k] = (char) (c ^ i);
      }
      s = new String(ca).intern();
      // n starts at -1, so the default branch fills slot 0 and moves to slot 1; case k then fills
      // slot k + 1, and case 18 fills slot 19 and leaves, completing all 20 entries.
      switch (n) {
        case 0: table[offset] = s;      offset = 2;
          s = "";n = 1;     break;
        case 1: table[offset] = s;      offset = 3;
          s = "";n = 2;     break;
        case 2: table[offset] = s;      offset = 4;
          s = "";n = 3;     break;
        case 3: table[offset] = s;      offset = 5;
          s = "";n = 4;     break;
        case 4: table[offset] = s;      offset = 6;
          s = "";n = 5;     break;
        case 5: table[offset] = s;      offset = 7;
          s = "";n = 6;     break;
        case 6: table[offset] = s;      offset = 8;
          s = "";n = 7;     break;
        case 7: table[offset] = s;      offset = 9;
          s = "";n = 8;     break;
        case 8: table[offset] = s;      offset = 10;
          s = "";n = 9;     break;
        case 9: table[offset] = s;      offset = 11;
          s = "";n = 10;    break;
        case 10: table[offset] = s;     offset = 12;
          s = "";n = 11;    break;
        case 11: table[offset] = s;     offset = 13;
          s = "";n = 12;    break;
        case 12: table[offset] = s;     offset = 14;
          s = "";n = 13;    break;
        case 13: table[offset] = s;     offset = 15;
          s = "";n = 14;    break;
        case 14: table[offset] = s;     offset = 16;
          s = "";n = 15;    break;
        case 15: table[offset] = s;     offset = 17;
          s = "";n = 16;    break;
        case 16: table[offset] = s;     offset = 18;
          s = "";n = 17;    break;
        case 17: table[offset] = s;     offset = 19;
          s = "";n = 18;    break;
        case 18: table[offset] = s;
          break decodeTable;
        default: table[offset] = s;     offset = 1;
          s = "";n = 0;     break;
      }
    }
    strings = table;

    tag = Tracer.class.getSimpleName();
    maxDepth = 4;
    maxEntries = 50;

    instance = null;
    disabled = false;
    // Taken from HookRegistry rather than the decoded data, so initializing this class also
    // initializes HookRegistry.
    skipName1 = HookRegistry.getLabel();

    n = -1;
    s = "";
    decodeNames:
    while (true) {
      ca = s.toCharArray();
      cl = ca.length;
      k = 0;
      for (; k < cl; ++k) {
        char c = ca[k];
        switch (k % 5) {
          case 0:
            i = 87;
            break;
          case 1:
            i = 97;
            break;
          case 2:
            i = 121;
            break;
          case 3:
            i = 108;
            break;
          default:
            i = 114;
            break;
        }
        ca[k] = (char) (c ^ i);
      }
      s = new String(ca).intern();
      // The second pass fills skipName2 first, then skipName3, skipName4 and the five labels in
      // order, stopping after eventLabel.
      switch (n) {
        case 0: skipName3 = s; s = "";    n = 1;    break;
        case 1: skipName4 = s; s = "";    n = 2;    break;
        case 2: callLabel = s; s = "";    n = 3;    break;
        case 3: objectLabel = s; s = "";  n = 4;    break;
        case 4: resultLabel = s; s = "";  n = 5;    break;
        case 5: thrownLabel = s; s = "";  n = 6;    break;
        case 6: eventLabel = s;
          break decodeNames;
        default: skipName2 = s; s = ""; n = 0;
          break;
      }
    }
    // Created only when tracing is on; callerLocation treats null as tracing off.
    classNameCache = Config.tracingEnabled?new ConcurrentHashMap<Class<?>, String>():null;
  }

}
