/*
 * Stand-in for the server's management bean (a host, not rebuilt): answers the Management calls
 * from this JVM's platform MBeanServer. The EJBObject methods and the listener registry belong
 * to the container, which the stand-in does not host: they throw RemoteException.
 */
package standin.host;

import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;

public class PlatformManagementBean implements Management {
    /**
     * Every query goes to this JVM's platform MBeanServer, where a real Management bean answers
     * for the server's managed objects.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    static RemoteException notHosted(String what) {
        return new RemoteException(what + " is not hosted by the stand-in server");
    }

    public Set queryNames(ObjectName name, QueryExp query) {
        return this.server.queryNames(name, query);
    }

    public boolean isRegistered(ObjectName name) {
        return this.server.isRegistered(name);
    }

    public Integer getMBeanCount() {
        return this.server.getMBeanCount();
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
        throws IntrospectionException, InstanceNotFoundException, ReflectionException {
        return this.server.getMBeanInfo(name);
    }

    public Object getAttribute(ObjectName name, String attribute)
        throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        return this.server.getAttribute(name, attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes)
        throws InstanceNotFoundException, ReflectionException {
        return this.server.getAttributes(name, attributes);
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
        AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        this.server.setAttribute(name, attribute);
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException {
        return this.server.setAttributes(name, attributes);
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException, ReflectionException {
        return this.server.invoke(name, operation, params, signature);
    }

    public String getDefaultDomain() {
        return this.server.getDefaultDomain();
    }

    /**
     * Always throws RemoteException, where a real Management bean returns a ListenerRegistration;
     * the EJBObject methods below also throw instead of working.
     */
    public ListenerRegistration getListenerRegistry() throws RemoteException {
        throw notHosted("getListenerRegistry");
    }

    public EJBHome getEJBHome() throws RemoteException {
        throw notHosted("getEJBHome");
    }

    public Object getPrimaryKey() throws RemoteException {
        throw notHosted("getPrimaryKey");
    }

    public void remove() throws RemoteException {
        throw notHosted("remove");
    }

    public Handle getHandle() throws RemoteException {
        throw notHosted("getHandle");
    }

    public boolean isIdentical(EJBObject other) throws RemoteException {
        throw notHosted("isIdentical");
    }
}
