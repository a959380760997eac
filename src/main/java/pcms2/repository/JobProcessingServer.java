package pcms2.repository;

import java.util.Iterator;

import pcms2.framework.Anchor;
import pcms2.framework.SignalledException;
import pcms2.services.repository.IllegalImageException;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobRequest;

/**
 * Repository JobProcessing service implementation.
 */
public final class JobProcessingServer
  implements JobProcessingService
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
  public JobProcessingServer(Repository repository)
  {
    this.repository = repository;
    this.connectionsManager = new ConnectionsManager(repository);
  }

  /**
   * @see JobProcessingService#connect
   */
  public JobProcessingService.Connection connect(String workType, JobRequest request, Anchor anchor)
    throws SignalledException
  {
    // New connections are refused once the repository has been signalled.
    repository.checkSignalled();
    Connection connection = new Connection(repository, workType, request);
    connectionsManager.addConnection(anchor, connection);
    return connection;
  }


  /**
   * Repository worker service conection implementation.
   */
  private static final class Connection extends ConnectionsManager.Connection
    implements JobProcessingService.Connection
  {
    /** The type of works served by this connection */
    private final String workType;

    /** Queue interacts with */
    private final JobQueue queue;

    /** All images, received from client */
    private final ImageSet images;

    /**
     * Constructor.
     *
     * @param repository repository the connection is attached to
     * @param workType type of works served by this connection
     * @param request request to filter job beyond the queue
     */
    private Connection(Repository repository, String workType, JobRequest request)
    {
      super(repository);
      this.workType = workType;
      // Each connection owns its own queue, filtered by the request. close() unbinds it.
      this.queue = repository.createJobQueue(request);
      this.images = new ImageSet();
      repository.log.info(message("connection.opened", workType));
    }

    /**
     * @see JobProcessingService.Connection#get
     */
    public JobImage get()
      throws SignalledException, InterruptedException
    {
      checkClosed();
      repository.checkSignalled();
      // May block until a job is available, hence InterruptedException.
      Image image = queue.getNextJobImage(workType);
      synchronized (images)
      {
        // Every handed-out image is tracked until done, so close() can release the work on jobs
        // that were never returned.
        images.add(image);
      }
      repository.log.info(message("connection.get", image.getId(), workType));
      return image;
    }

    /**
     * @see JobProcessingService.Connection#done
     */
    public void done(JobImage jobImage)
      throws IllegalImageException, SignalledException
    {
      checkClosed();
      repository.checkSignalled();
      synchronized (images)
      {
        images.remove(jobImage);
      }
      Job job = repository.getJob(jobImage.getId());
      // Locking the job makes stopWork and applyImage one step for other code that locks the same
      // job.
      synchronized (job)
      {
        // Throws NestingRuntimeException if this work type is not registered on the job.
        repository.getJob(jobImage.getId()).stopWork(workType);
        if (repository.applyImage((Image) jobImage))
        {
          repository.log.info(message("connection.done.good", jobImage.getId(), workType));
        }
        else
        {
          repository.log.warning(message("connection.done.bad", jobImage.getId(), workType));
        }
      }
    }

    /**
     * @see JobProcessingService.Connection#close
     */
    public void close()
      throws SignalledException
    {
      // Closing a second time does nothing.
      if (!closed)
      {
        super.close(); // to set closed flag before images clearing
        repository.unbindJobQueue(queue);
        synchronized (images)
        {
          // Releases this work type on every job still out, so those jobs can be handed out again.
          for (Iterator i = images.iterator(); i.hasNext(); )
          {
            Image image = (Image) i.next();
            repository.getJob(image.getId()).stopWork(workType);
          }
        }
        repository.log.info(message("connection.closed", workType));
      }
    }
  }
}
