package pcms2.services.repository;

import java.rmi.RemoteException;

import pcms2.framework.Anchor;

/**
 * Hands out matching jobs to workers of one work type, one worker of that type a job at a time.
 */
public interface JobProcessingService
{
  /** The connection closes when the anchor stops. */
  Connection connect(String workType, JobRequest request, Anchor anchor) throws RemoteException;

  /**
   * A job held by one connection is skipped by every other connection of the same work type until
   * done() or close().
   */
  interface Connection
  {
    /** Waits for the next matching job that no worker of this type holds. */
    JobImage get() throws RemoteException, InterruptedException;

    /** Applies the image and gives the job back. */
    void done(JobImage image) throws RemoteException;

    /** Gives back the jobs not done. */
    void close() throws RemoteException;
  }
}
