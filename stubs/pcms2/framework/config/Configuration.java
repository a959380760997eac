// Stand-in for the host component framework, not the real one: a component's attributes, read from a properties file.
package pcms2.framework.config;

import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;

import pcms2.framework.util.Template;

public final class Configuration
{
 private final Properties attributes;

 public Configuration(Properties attributes) { this.attributes = attributes; }

 public String getString(String name) throws ConfigurationException
 {
  String value = this.attributes.getProperty(name);
  if (value == null) throw new ConfigurationException("Attribute '" + name + "' is missing");
  return value.trim();
 }

 public int getInt(String name) throws ConfigurationException
 {
  return (int)getNumber(name, Integer.MAX_VALUE);
 }

 /** A duration, a whole number of milliseconds. */
 public long getDuration(String name) throws ConfigurationException
 {
  return getNumber(name, Long.MAX_VALUE);
 }

 /** A template that may use only the given parameters. */
 public Template getTemplate(String name, String[] parameters) throws ConfigurationException
 {
  String text = getString(name);
  Matcher matcher = Template.PARAMETER.matcher(text);
  while (matcher.find())
   if (!Arrays.asList(parameters).contains(matcher.group(1)))
    throw new ConfigurationException("Attribute '" + name + "' uses unknown parameter '" + matcher.group(1) + "'");
  return new Template(text);
 }

 private long getNumber(String name, long max) throws ConfigurationException
 {
  String value = getString(name);
  try
  {
   long number = Long.parseLong(value);
   if (number >= 0 && number <= max) return number;
  }
  catch (NumberFormatException e) {}
  throw new ConfigurationException("Attribute '" + name + "' is not a whole number from 0 to " + max + ": " + value);
 }
}
