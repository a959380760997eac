// Stand-in for the host component framework, not the real one: a component's log, one line a call on standard error.
package pcms2.framework;

public final class Log
{
 private final String source;

 Log(String source) { this.source = source; }

 public void debug(String message) { print("DEBUG", message, null); }
 public void info(String message) { print("INFO", message, null); }
 public void warning(String message) { print("WARNING", message, null); }
 public void global(String message) { print("GLOBAL", message, null); }
 public void error(String message) { print("ERROR", message, null); }
 public void error(String message, Throwable t) { print("ERROR", message, t); }
 public void fatal(String message, Throwable t) { print("FATAL", message, t); }
 public void fail(String message, Throwable t) { print("FAIL", message, t); }

 private void print(String level, String message, Throwable t)
 {
  synchronized (System.err)
  {
   System.err.println(level + " [" + this.source + "] " + message);
   if (t != null) t.printStackTrace();
  }
 }
}
