package pcms2.services.repository;

import java.rmi.RemoteException;

/**
 * The image is not one handed out and not yet given back.
 */
public class IllegalImageException extends RemoteException
{
  public IllegalImageException(String message) { super(message); }
}
