/*
 * Serves job-control requests for one repository. New jobs are created by delegation. A client
 * fetches an image of a job, limited to the requested flag and property names, and later hands it
 * back to be applied. Images that have been handed out stay in a shared set, locked on every
 * access, until they come back.
 */
package pcms2.repository;

import java.rmi.RemoteException;

import pcms2.framework.SignalledException;
import pcms2.framework.util.Localizer;
import pcms2.services.repository.IllegalImageException;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;

/**
 * Repository JobControl service implementation.
 */
public final class JobControlServer extends Localizer
  implements JobControlService
{
  /** The repository this service bound with */
  private final Repository repository;

  /** All images, which kept from the client */
  private final ImageSet images;

  /**
   * Constructor.
   *
   * @param repository repository to bind service with.
   */
  public JobControlServer(Repository repository)
  {
    this.repository = repository;
    this.images = new ImageSet();
  }

  /**
   * @see JobControlService#createJob
   */
  public String createJob(String prefix, int priority)
    throws RemoteException
  {
    return repository.createJob(prefix, priority);
  }

  /**
   * @see JobControlService#getImage
   */
  public JobImage getImage(String id, String[] flags, String[] properties)
    throws SignalledException, JobControlService.NoSuchJobException
  {
    repository.log.debug(message("get.image", id));
    Image.Template template = new Image.Template(repository, flags, properties);
    // The image is built from the template and the job found by id, so an unknown id fails here
    // before anything is added to the set.
    Image image = new Image(template, repository.getJob(id));
    synchronized (images)
    {
      images.add(image);
    }
    return image;
  }

  /**
   * @see JobControlService#applyImage
   */
  public boolean applyImage(JobImage jobImage)
    throws SignalledException, IllegalImageException
  {
    repository.log.debug(message("apply.image", jobImage.getId()));
    synchronized (images)
    {
      // The image leaves the held set before it is applied, so it is dropped even when applyImage
      // returns false or throws.
      images.remove(jobImage);
    }
    // The cast requires an Image instance, such as one returned by getImage; the result is the
    // repository's answer on whether the image was applied.
    return repository.applyImage((Image) jobImage);
  }
}
