// Stand-in for the host component framework, not the real one.
package pcms2.framework;

import java.rmi.RemoteException;

public class SignalledException extends RemoteException
{
 public SignalledException(String message) { super(message); }
}
