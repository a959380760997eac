// Stand-in for the host component framework, not the real one.
package pcms2.framework;

public interface ObjectStateListener
{
 void objectStopped(BoundObject object) throws SignalledException;
}
