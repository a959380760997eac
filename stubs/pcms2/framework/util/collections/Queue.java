// Stand-in for the host component framework, not the real one: a blocking first-in first-out queue.
package pcms2.framework.util.collections;

import java.util.concurrent.LinkedBlockingQueue;

public final class Queue
{
 private final LinkedBlockingQueue elements = new LinkedBlockingQueue();

 public void push(Object element) { this.elements.add(element); }

 /** Waits until an element is there; throws InterruptedException when the waiting thread is interrupted. */
 public Object pop() throws InterruptedException { return this.elements.take(); }
}
