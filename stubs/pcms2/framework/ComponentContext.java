// Stand-in for the host component framework, not the real one: what the host offers one component.
package pcms2.framework;

public final class ComponentContext
{
 private final BaseComponent component;

 ComponentContext(BaseComponent component) { this.component = component; }

 /** The host calls listener.objectStopped(object) once the object stops. */
 public void addObjectStateListener(BoundObject object, ObjectStateListener listener)
 {
  this.component.host.addObjectStateListener(object, listener);
 }

 public void restartByConfiguration() { this.component.restart(); }
}
