// Stand-in for the host component framework, not the real one.
package pcms2.framework;

public class NestingRuntimeException extends RuntimeException
{
 public NestingRuntimeException(String message) { super(message); }
}
