package pcms2.services.repository;

import java.rmi.RemoteException;

import pcms2.framework.Anchor;

/**
 * Selects the jobs that match a request.
 */
public interface JobQueryService
{
  /** The connection closes when the anchor stops. */
  Connection connect(JobRequest request, Anchor anchor) throws RemoteException;

  /**
   * After close, select throws SignalledException, and a second close is allowed.
   */
  interface Connection
  {
    JobSnapshot[] select() throws RemoteException;

    void close() throws RemoteException;
  }
}
