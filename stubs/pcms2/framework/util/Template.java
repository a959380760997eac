// Stand-in for the host component framework, not the real one: a text with ${name} parameters.
package pcms2.framework.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Template
{
 public static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]*)\\}");

 private final String text;

 public Template(String text) { this.text = text; }

 /** The text with each ${name} replaced by the map's value for name. */
 public String resolve(Map values)
 {
  Matcher matcher = PARAMETER.matcher(this.text);
  StringBuffer result = new StringBuffer();
  while (matcher.find())
   matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(values.get(matcher.group(1)))));
  matcher.appendTail(result);
  return result.toString();
 }
}
