// Stand-in for the host component framework, not the real one.
package pcms2.framework.config;

public class ConfigurationException extends Exception
{
 public ConfigurationException(String message) { super(message); }
}
