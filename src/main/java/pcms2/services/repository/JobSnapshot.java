package pcms2.services.repository;

import java.rmi.RemoteException;

/**
 * Values of selected flags and properties of one job.
 */
public interface JobSnapshot
{
  String getId();

  /**
   * A flag that was named but never set reads as false.
   */
  boolean getFlag(String name) throws NoSuchFlagException;

  Object getProperty(String name) throws NoSuchPropertyException;

  /** The flag is not in the snapshot. */
  class NoSuchFlagException extends RemoteException
  {
    public NoSuchFlagException(String message) { super(message); }
  }

  /** The property is not in the snapshot. */
  class NoSuchPropertyException extends RemoteException
  {
    public NoSuchPropertyException(String message) { super(message); }
  }
}
