// Stand-in for the host component framework, not the real one: a thread started by a component.
package pcms2.framework;

public interface IThread
{
 void interrupt();

 /** Interrupts the thread and waits until it has ended. */
 void joinForce();
}
