/*
 * Stand-in for the server's remote EJB home interface (the server is a host, not rebuilt): the
 * container's own methods that a generated home stub carries beside the bean's home interface.
 */
package weblogic.ejb20.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RemoteHome extends Remote {

    EJBObject allocateEJBObject() throws RemoteException;

    EJBObject allocateEJBObject(Object pk) throws RemoteException;

    String getIsIdenticalKey() throws RemoteException;

    void undeploy() throws RemoteException;

    boolean usesBeanManagedTx() throws RemoteException;
}
