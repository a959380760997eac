package pcms2.repository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pcms2.framework.BoundObject;
import pcms2.framework.ObjectStateListener;
import pcms2.framework.SignalledException;
import pcms2.services.repository.JobManagementService;
import pcms2.services.repository.JobRequest;

/**
 * Repository JobManagement service implementation.
 */
public final class JobManagementServer
  implements JobManagementService, ObjectStateListener
{
  /** The repository this service bound with */
  private final Repository repository;

  /** Job queues of each registered listener */
  private final Map listeners;

  /**
   * Constructor
   *
   * @param repository repository to bound service with
   */
  public JobManagementServer(Repository repository)
  {
    this.repository = repository;
    this.listeners = new HashMap();
  }

  /**
   * Get job queues for listener.
   *
   * @param listener listener to get queues for
   * @return set of all monitoring queues
   */
  private Set getQueues(Listener listener)
  {
    // Creates an empty queue set the first time a listener is seen. Callers already hold the
    // listeners lock, and the reentrant lock lets this nested lock succeed.
    synchronized (listeners)
    {
      Set queues = (Set) listeners.get(listener);
      if (queues == null)
      {
        queues = new HashSet();
        listeners.put(listener, queues);
      }
      return queues;
    }
  }

  /**
   * @see JobManagementService#addJobListener
   */
  public void addJobListener(Listener listener, JobRequest request)
    throws SignalledException
  {
    synchronized (listeners)
    {
      // Registers this object so objectStopped runs when the listener stops. All of that
      // listener's queues are then unbound through removeJobListener.
      repository.context.addObjectStateListener(listener, this);
      JobQueue queue = repository.createJobQueue(request);
      queue.setListener(listener);
      Set queues = getQueues(listener);
      queues.add(queue);
    }
  }

  /**
   * @see JobManagementService#removeJobListener
   */
  public void removeJobListener(Listener listener)
  {
    synchronized (listeners)
    {
      // For an unknown listener this yields an empty set, so nothing is unbound.
      Set queues = getQueues(listener);
      for (Iterator i = queues.iterator(); i.hasNext(); )
      {
        JobQueue queue = (JobQueue) i.next();
        repository.unbindJobQueue(queue);
      }
      listeners.remove(listener);
    }
  }

  /**
   * @see ObjectStateListener#objectStopped
   */
  public void objectStopped(BoundObject object)
  {
    removeJobListener((Listener) object);
  }
}
