package pcms2.services.repository;

import java.rmi.RemoteException;

import pcms2.framework.BoundObject;

/**
 * Tells listeners when jobs start to match a request, change, and stop matching it.
 */
public interface JobManagementService
{
  /**
   * Jobs that already match are reported through jobAdded soon after this call.
   */
  void addJobListener(Listener listener, JobRequest request) throws RemoteException;

  /**
   * After this the listener hears nothing more.
   */
  void removeJobListener(Listener listener) throws RemoteException;

  /** Removed when it stops. */
  interface Listener extends BoundObject
  {
    void jobAdded(JobSnapshot snapshot) throws RemoteException;

    void jobChanged(JobSnapshot snapshot) throws RemoteException;

    void jobRemoved(JobSnapshot snapshot) throws RemoteException;
  }
}
