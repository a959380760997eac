package pcms2.repository;

import pcms2.framework.Anchor;
import pcms2.framework.SignalledException;
import pcms2.services.repository.JobQueryService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;

/**
 * Repository JobQuery service implementation.
 */
public final class JobQueryServer
  implements JobQueryService
{
  /** The repository this service bound with */
  private final Repository repository;

  /** The connections manager */
  private final ConnectionsManager connectionsManager;

  /**
   * Constructor.
   *
   * @param repository repository to bind service with.
   */
  public JobQueryServer(Repository repository)
  {
    this.repository = repository;
    this.connectionsManager = new ConnectionsManager(repository);
  }

  /**
   * @see JobQueryService#connect
   */
  public JobQueryService.Connection connect(JobRequest request, Anchor anchor)
    throws SignalledException
  {
    repository.checkSignalled();
    Connection connection = new Connection(repository, request);
    connectionsManager.addConnection(anchor, connection);
    return connection;
  }

  /////////////////////////////////////////////////////////////////////////////
  //  Inner classes
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Repository query service conection implementation.
   */
  private static final class Connection extends ConnectionsManager.Connection
    implements JobQueryService.Connection
  {
    /** Queue interacts with */
    private final JobQueue queue;

    /**
     * Constructor.
     *
     * @param repository repository the connection is attached to
     * @param request request to filter job beyond the queue
     */
    private Connection(Repository repository, JobRequest request)
    {
      super(repository);
      // Each query connection owns its own queue, filtered by the request and unbound in close().
      this.queue = repository.createJobQueue(request);
      repository.log.info(message("connection.opened"));
    }

    /**
     * @see JobQueryService.Connection#select
     */
    public JobSnapshot[] select()
      throws SignalledException
    {
      checkClosed();
      repository.checkSignalled();
      // Returns the snapshots the queue holds at the moment of this call.
      JobSnapshot[] snapshots = queue.getAllSnapshots();
      repository.log.debug(message("snapshots.selected", new Integer(snapshots.length)));
      return snapshots;
    }

    /**
     * @see JobQueryService.Connection#close
     */
    public void close()
      throws SignalledException
    {
      // Closing a second time does nothing.
      if (!closed)
      {
        super.close();
        // Releases the queue created in the constructor.
        repository.unbindJobQueue(queue);
        repository.log.info(message("connection.closed"));
      }
    }
  }
}
