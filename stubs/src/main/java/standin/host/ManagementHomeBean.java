/*
 * Stand-in for the server's management-bean home (a host, not rebuilt): create() hands back a
 * client stub, made by the given factory, over a PlatformManagementBean reached through a
 * LocalRemoteReference. The other home and container methods are not hosted: they throw
 * RemoteException.
 */
package standin.host;

import java.rmi.RemoteException;
import java.util.function.Function;

import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;

import weblogic.ejb20.interfaces.RemoteHome;
import weblogic.rmi.internal.StubInfo;

public class ManagementHomeBean implements ManagementHome, RemoteHome {
    private final Function<StubInfo, ? extends Management> stubFactory;

    public ManagementHomeBean(Function<StubInfo, ? extends Management> stubFactory) {
        this.stubFactory = stubFactory;
    }

    public Management create() {
        LocalRemoteReference ref = new LocalRemoteReference(new PlatformManagementBean());
        return this.stubFactory.apply(new StubInfo(ref, new Class[]{Management.class}));
    }

    /**
     * Always throws RemoteException here, where a real EJB home returns its metadata and handle
     * and removes beans; the container methods below do likewise.
     */
    public EJBMetaData getEJBMetaData() throws RemoteException {
        throw PlatformManagementBean.notHosted("getEJBMetaData");
    }

    public HomeHandle getHomeHandle() throws RemoteException {
        throw PlatformManagementBean.notHosted("getHomeHandle");
    }

    public void remove(Handle handle) throws RemoteException {
        throw PlatformManagementBean.notHosted("remove");
    }

    public void remove(Object pk) throws RemoteException {
        throw PlatformManagementBean.notHosted("remove");
    }

    public EJBObject allocateEJBObject() throws RemoteException {
        throw PlatformManagementBean.notHosted("allocateEJBObject");
    }

    public EJBObject allocateEJBObject(Object pk) throws RemoteException {
        throw PlatformManagementBean.notHosted("allocateEJBObject");
    }

    public String getIsIdenticalKey() throws RemoteException {
        throw PlatformManagementBean.notHosted("getIsIdenticalKey");
    }

    public void undeploy() throws RemoteException {
        throw PlatformManagementBean.notHosted("undeploy");
    }

    public boolean usesBeanManagedTx() throws RemoteException {
        throw PlatformManagementBean.notHosted("usesBeanManagedTx");
    }
}
