// Stand-in for the host component framework, not the real one: messages from the bundle "messages" of the object's package.
package pcms2.framework.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Localizer
{
 public String message(String key, Object... args)
 {
  ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackageName() + ".messages");
  return MessageFormat.format(bundle.getString(key), args);
 }
}
