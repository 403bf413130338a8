/*
 * Builds a Mejb_lzed9s_HomeImpl_12214_WLStub over a LocalRemoteReference to a ManagementHomeBean
 * and calls create() to get a Management. It then prints the MBean count, the java.lang names and
 * the Runtime VmName, and shows the InstanceNotFoundException raised for a name that is not
 * registered.
 */
package example;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;

import standin.host.LocalRemoteReference;
import standin.host.ManagementHomeBean;
import weblogic.ejb20.interfaces.RemoteHome;
import weblogic.management.j2ee.mejb.Mejb_lzed9s_EOImpl_12214_WLStub;
import weblogic.management.j2ee.mejb.Mejb_lzed9s_HomeImpl_12214_WLStub;
import weblogic.rmi.internal.StubInfo;

/**
 * README example: the home stub over the stand-in server, create(), three Management calls and
 * one error, each going through both stubs.
 */
public class MejbExample {

    public static void main(String[] args) throws Exception {
        ManagementHomeBean server = new ManagementHomeBean(Mejb_lzed9s_EOImpl_12214_WLStub::new);
        // StubInfo gives the reference the calls go through and the interfaces the home stub
        // serves, ManagementHome and RemoteHome.
        ManagementHome home = new Mejb_lzed9s_HomeImpl_12214_WLStub(new StubInfo(
            new LocalRemoteReference(server), new Class[]{ManagementHome.class, RemoteHome.class}));
        Management mejb = home.create();
        System.out.println("MBean count: " + mejb.getMBeanCount());
        System.out.println("java.lang names: " + mejb.queryNames(new ObjectName("java.lang:*"), null));
        System.out.println("VmName: " + mejb.getAttribute(new ObjectName("java.lang:type=Runtime"), "VmName"));
        try {
            // example:type=Missing is not registered, so this call throws
            // InstanceNotFoundException, which getAttribute declares and so reaches the caller
            // unwrapped.
            mejb.getAttribute(new ObjectName("example:type=Missing"), "Name");
        } catch (InstanceNotFoundException e) {
            System.out.println("not registered: " + e);
        }
    }
}
