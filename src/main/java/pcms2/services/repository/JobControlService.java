package pcms2.services.repository;

import java.rmi.RemoteException;

import pcms2.framework.SignalledException;

/**
 * Creates jobs, and reads and changes them through images.
 */
public interface JobControlService
{
  /** @return id of the new job: the prefix, a dot and a sequence number */
  String createJob(String prefix, int priority) throws RemoteException;

  /** Image of the job with the named flags and properties; either list may be null. */
  JobImage getImage(String id, String[] flags, String[] properties) throws RemoteException;

  /** @return false when the job changed since the image was made */
  boolean applyImage(JobImage image) throws RemoteException;

  /**
   * getImage throws this for an id that names no job, including a job whose stored state could not
   * be read at start.
   */
  class NoSuchJobException extends SignalledException
  {
    public NoSuchJobException(String message) { super(message); }
  }
}
