// Stand-in for the host component framework, not the real one: the base of a component that the Launcher
// configures, activates and passivates.
package pcms2.framework;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Localizer;

public abstract class BaseComponent extends Localizer
{
 public final Log log = new Log(getClass().getName());
 protected Configuration config;
 protected ComponentContext context;
 Launcher host;
 final List anchors = new ArrayList();
 private volatile boolean signalled;

 protected void configure() throws ConfigurationException {}
 protected void activate() throws IOException, ConfigurationException {}
 protected void passivate() {}

 /** The service registered for the type under the name, null being the default one. */
 public Object lookupService(String name, Class type) throws RemoteException
 {
  return this.host.lookupService(name, type);
 }

 protected void registerService(String name, Class type, Object service)
 {
  this.host.registerService(name, type, service);
 }

 protected IThread startThread(Runnable runnable, String name)
 {
  final Thread thread = new Thread(runnable, name);
  thread.start();
  return new IThread()
  {
   public void interrupt() { thread.interrupt(); }

   public void joinForce()
   {
    thread.interrupt();
    try { thread.join(); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
   }
  };
 }

 /** Throws once the component has been asked to restart or has stopped. */
 public void checkSignalled() throws SignalledException
 {
  if (this.signalled) throw new SignalledException(getClass().getName() + " is signalled");
 }

 public void restart() { this.signalled = true; }

 /** An anchor that stops when this component stops. */
 public Anchor createAnchor()
 {
  Anchor anchor = new Anchor() {};
  synchronized (this.anchors) { this.anchors.add(anchor); }
  return anchor;
 }
}
