// Stand-in for the host component framework, not the real one: starts components that share one service
// registry, and stops them in reverse order once standard input ends.
// Usage: java -cp target/classes pcms2.framework.Launcher CLASS[=FILE] ...
package pcms2.framework;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import pcms2.framework.config.Configuration;

public final class Launcher
{
 /** Maps [type, name] to the registered service. */
 private final Map services = new HashMap();
 /** Maps a bound object to the listeners of its stop. */
 private final Map listeners = new HashMap();

 public static void main(String[] args) throws IOException
 {
  Launcher launcher = new Launcher();
  List components = new ArrayList();
  try
  {
   for (int i = 0; i < args.length; i++)
   {
    String[] parts = args[i].split("=", 2);
    Properties attributes = new Properties();
    if (parts.length > 1) try (Reader reader = new FileReader(parts[1])) { attributes.load(reader); }
    components.add(launcher.start(parts[0], attributes));
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
   System.exit(1);
  }
  while (System.in.read() >= 0);
  for (int i = components.size() - 1; i >= 0; i--) launcher.stop((BaseComponent)components.get(i));
 }

 /** Creates the component, gives it the attributes, configures and activates it. */
 public BaseComponent start(String className, Properties attributes) throws Exception
 {
  BaseComponent component = (BaseComponent)Class.forName(className).getDeclaredConstructor().newInstance();
  component.host = this;
  component.config = new Configuration(attributes);
  component.context = new ComponentContext(component);
  component.configure();
  component.activate();
  return component;
 }

 /** Passivates the component, then stops its anchors and the component itself where it is a bound object. */
 public void stop(BaseComponent component)
 {
  component.restart();
  component.passivate();
  synchronized (component.anchors)
  {
   for (Iterator i = component.anchors.iterator(); i.hasNext(); ) stopped((BoundObject)i.next());
   component.anchors.clear();
  }
  if (component instanceof BoundObject) stopped((BoundObject)component);
 }

 private void stopped(BoundObject object)
 {
  List stopListeners;
  synchronized (this.listeners) { stopListeners = (List)this.listeners.remove(object); }
  if (stopListeners != null) for (Iterator i = stopListeners.iterator(); i.hasNext(); )
  {
   try { ((ObjectStateListener)i.next()).objectStopped(object); }
   catch (SignalledException e) { e.printStackTrace(); }
  }
 }

 void addObjectStateListener(BoundObject object, ObjectStateListener listener)
 {
  synchronized (this.listeners)
  {
   List objectListeners = (List)this.listeners.get(object);
   if (objectListeners == null) this.listeners.put(object, objectListeners = new ArrayList());
   if (!objectListeners.contains(listener)) objectListeners.add(listener);
  }
 }

 Object lookupService(String name, Class type) throws RemoteException
 {
  Object service;
  synchronized (this.services) { service = this.services.get(Arrays.asList(new Object[] { type, name })); }
  if (service == null) throw new RemoteException("No service " + type.getName() + (name == null ? "" : " named " + name));
  return service;
 }

 void registerService(String name, Class type, Object service)
 {
  synchronized (this.services) { this.services.put(Arrays.asList(new Object[] { type, name }), service); }
 }
}
