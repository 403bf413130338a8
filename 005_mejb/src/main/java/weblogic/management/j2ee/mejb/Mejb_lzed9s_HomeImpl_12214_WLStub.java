/*
 * Client-side proxy for a remote management home. Each interface method packs its arguments into
 * an Object array and passes them to the RemoteReference, together with a prepared
 * RuntimeMethodDescriptor and the matching reflected Method, then casts the reply to the declared
 * return type. The Method array and all descriptors are static: ensureInitialized fills them
 * during the first construction, and every later instance shares them. Each call rethrows errors,
 * unchecked exceptions and the declared checked exceptions unchanged, and wraps any other
 * throwable in RemoteRuntimeException.
 */
package weblogic.management.j2ee.mejb;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;

import weblogic.ejb20.interfaces.RemoteHome;
import weblogic.rmi.extensions.RemoteRuntimeException;
import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.internal.MethodDescriptor;
import weblogic.rmi.internal.Stub;
import weblogic.rmi.internal.StubInfo;
import weblogic.rmi.internal.StubInfoIntf;
import weblogic.rmi.utils.Utilities;

/**
 * Implements the home interfaces together with RemoteHome and StubInfoIntf, so callers can hold it
 * as any of those types.
 */
public final class Mejb_lzed9s_HomeImpl_12214_WLStub extends Stub
    implements StubInfoIntf, ManagementHome, EJBHome, RemoteHome
{
    /**
     * ManagementHome class, looked up by name the first time a descriptor needs it and then reused
     * for the remaining descriptors.
     */
    private static Class managementHomeClass;
    /**
     * Set only after all ten descriptors are assigned, so the check in ensureInitialized skips
     * rebuilding once they exist.
     */
    private static boolean initialized;
    /**
     * Remote methods of the stub's interfaces. Positions 0 to 9 are paired with the descriptors
     * below, and each call passes the same position for both.
     */
    private static Method[] remoteMethods;
    private static RuntimeMethodDescriptor descriptorAllocateEJBObject;
    private static RuntimeMethodDescriptor descriptorAllocateEJBObjectWithArg;
    private static RuntimeMethodDescriptor descriptorCreate;
    private static RuntimeMethodDescriptor descriptorGetEJBMetaData;
    private static RuntimeMethodDescriptor descriptorGetHomeHandle;
    private static RuntimeMethodDescriptor descriptorGetIsIdenticalKey;
    private static RuntimeMethodDescriptor descriptorRemoveObject;
    private static RuntimeMethodDescriptor descriptorRemoveHandle;
    private static RuntimeMethodDescriptor descriptorUndeploy;
    private static RuntimeMethodDescriptor descriptorUsesBeanManagedTx;
    /**
     * Read from stubinfo at construction; every remote call goes through it.
     */
    private final RemoteReference remoteRef;
    private final StubInfo stubinfo;

    /**
     * The remote reference is read before ensureInitialized runs. Because the descriptors are
     * static and built once, their timeouts and object ID come from whichever StubInfo was passed
     * to the first construction.
     */
    public Mejb_lzed9s_HomeImpl_12214_WLStub(StubInfo stubinfo) {
        super(stubinfo);
        this.stubinfo = stubinfo;
        this.remoteRef = this.stubinfo.getRemoteRef();
        ensureInitialized(this.stubinfo);
    }

    /**
     * Position 0. With no arguments, an empty array is sent rather than null.
     */
    public final EJBObject allocateEJBObject() throws RemoteException {
        try {
            return (EJBObject)this.remoteRef.invoke(this, descriptorAllocateEJBObject, new Object[0], remoteMethods[0]);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Throwable e) {
            throw new RemoteRuntimeException("Unexpected Exception", e);
        }
    }

    /**
     * Same as the no-argument form but uses position 1. The key is sent as the single element of
     * the argument array, and a null key is still sent as that element.
     */
    public final EJBObject allocateEJBObject(Object pk) throws RemoteException {
        try {
            return (EJBObject)this.remoteRef.invoke(this, descriptorAllocateEJBObjectWithArg, new Object[]{pk}, remoteMethods[1]);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Throwable e) {
            throw new RemoteRuntimeException("Unexpected Exception", e);
        }
    }

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so it can be called
     * inside the descriptor expressions without a try block. A missing ManagementHome class
     * therefore makes the first construction fail.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Position 2. CreateException gets its own branch so that a creation failure reaches the
     * caller unwrapped instead of becoming RemoteRuntimeException.
     */
    public final Management create() throws CreateException, RemoteException {
        try {
            return (Management)this.remoteRef.invoke(this, descriptorCreate, new Object[0], remoteMethods[2]);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (CreateException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Throwable e) {
            throw new RemoteRuntimeException("Unexpected Exception", e);
        }
    }

    // Builds the shared method descriptors once, on first stub construction.
    private static synchronized void ensureInitialized(StubInfo stubinfo) {
        if (!initialized) {
            remoteMethods = Utilities.getRemoteRMIMethods(stubinfo.getInterfaces());
            // Each descriptor takes its method, the ManagementHome class (looked up on first use
            // and then cached), the same fixed flag values, that method's timeout from stubinfo,
            // the remote object ID and that method's exception wrapper class name. Only the array
            // position changes from line to line.
            descriptorAllocateEJBObject = new MethodDescriptor(remoteMethods[0], managementHomeClass != null ? managementHomeClass : (managementHomeClass = classForName("javax.management.j2ee.ManagementHome")), false, true, false, true, stubinfo.getTimeOut(remoteMethods[0]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(remoteMethods[0]));
            descriptorAllocateEJBObjectWithArg = new MethodDescriptor(remoteMethods[1], managementHomeClass != null ? managementHomeClass : (managementHomeClass = classForName("javax.management.j2ee.ManagementHome")), false, true, false, true, stubinfo.getTimeOut(remoteMethods[1]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(remoteMethods[1]));
            descriptorCreate = new MethodDescriptor(remoteMethods[2], managementHomeClass != null ? managementHomeClass : (managementHomeClass = classForName("javax.management.j2ee.ManagementHome")), false, true, false, true, stubinfo.getTimeOut(remoteMethods[2]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(remoteMethods[2]));
            descriptorGetEJBMetaData = new MethodDescriptor(remoteMethods[3], managementHomeClass != null ? managementHomeClass : (managementHomeClass = classForName("javax.management.j2ee.ManagementHome")), false, true, false, true, stubinfo.getTimeOut(remoteMethods[3]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(remoteMethods[3]));
            descriptorGetHomeHandle = new MethodDescriptor(remoteMethods[4], managementHomeClass != null ? managementHomeClass : (managementHomeClass = classForName("javax.management.j2ee.ManagementHome")), false, true, false, true, stubinfo.getTimeOut(remoteMethods[4]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(remoteMethods[4]));
            descriptorGetIsIdenticalKey = new MethodDescriptor(remoteMethods[5], managementHomeClass != null ? managementHomeClass : (managementHomeClass = classForName("javax.management.j2ee.ManagementHome")), false, true, false, true, stubinfo.getTimeOut(remoteMethods[5]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(remoteMethods[5]));
            descriptorRemoveObject = new MethodDescriptor(remoteMethods[6], managementHomeClass != null ? managementHomeClass : (managementHomeClass = classForName("javax.management.j2ee.ManagementHome")), false, true, false, true, stubinfo.getTimeOut(remoteMethods[6]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(remoteMethods[6]));
            descriptorRemoveHandle = new MethodDescriptor(remoteMethods[7], managementHomeClass != null ? managementHomeClass : (managementHomeClass = classForName("javax.management.j2ee.ManagementHome")), false, true, false, true, stubinfo.getTimeOut(remoteMethods[7]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(remoteMethods[7]));
            descriptorUndeploy = new MethodDescriptor(remoteMethods[8], managementHomeClass != null ? managementHomeClass : (managementHomeClass = classForName("javax.management.j2ee.ManagementHome")), false, true, false, true, stubinfo.getTimeOut(remoteMethods[8]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(remoteMethods[8]));
            descriptorUsesBeanManagedTx = new MethodDescriptor(remoteMethods[9], managementHomeClass != null ? managementHomeClass : (managementHomeClass = classForName("javax.management.j2ee.ManagementHome")), false, true, false, true, stubinfo.getTimeOut(remoteMethods[9]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(remoteMethods[9]));
            // Set after all ten assignments, so a failed class lookup partway through leaves the
            // flag false and the next construction tries again.
            initialized = true;
        }
    }

    /**
     * Position 3. The cast sits inside the try block, so a reply of another type raises
     * ClassCastException, and the RuntimeException branch rethrows it as is.
     */
    public final EJBMetaData getEJBMetaData() throws RemoteException {
        try {
            return (EJBMetaData)this.remoteRef.invoke(this, descriptorGetEJBMetaData, new Object[0], remoteMethods[3]);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Throwable e) {
            throw new RemoteRuntimeException("Unexpected Exception", e);
        }
    }

    /**
     * Position 4. Returns the handle produced by the remote side, cast to HomeHandle.
     */
    public final HomeHandle getHomeHandle() throws RemoteException {
        try {
            return (HomeHandle)this.remoteRef.invoke(this, descriptorGetHomeHandle, new Object[0], remoteMethods[4]);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Throwable e) {
            throw new RemoteRuntimeException("Unexpected Exception", e);
        }
    }

    /**
     * Position 5. The reply is cast to String.
     */
    public final String getIsIdenticalKey() throws RemoteException {
        try {
            return (String)this.remoteRef.invoke(this, descriptorGetIsIdenticalKey, new Object[0], remoteMethods[5]);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Throwable e) {
            throw new RemoteRuntimeException("Unexpected Exception", e);
        }
    }

    /**
     * Returns the StubInfo passed to the constructor, the same object the remote reference was
     * read from.
     */
    public StubInfo getStubInfo() {
        return this.stubinfo;
    }

    /**
     * Position 6. The key is sent as the only argument, and the return value of invoke is
     * discarded. RemoveException and RemoteException are unrelated types, so the order of their
     * branches does not change which one catches.
     */
    public final void remove(Object pk) throws RemoteException, RemoveException {
        try {
            this.remoteRef.invoke(this, descriptorRemoveObject, new Object[]{pk}, remoteMethods[6]);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RemoveException e) {
            throw e;
        } catch (Throwable e) {
            throw new RemoteRuntimeException("Unexpected Exception", e);
        }
    }

    /**
     * Position 7. This overload is chosen at compile time only when the argument's static type is
     * Handle. A handle held in an Object variable goes to the key form instead.
     */
    public final void remove(Handle handle) throws RemoteException, RemoveException {
        try {
            this.remoteRef.invoke(this, descriptorRemoveHandle, new Object[]{handle}, remoteMethods[7]);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RemoveException e) {
            throw e;
        } catch (Throwable e) {
            throw new RemoteRuntimeException("Unexpected Exception", e);
        }
    }

    /**
     * Position 8. Sends no arguments and discards any reply.
     */
    public final void undeploy() throws RemoteException {
        try {
            this.remoteRef.invoke(this, descriptorUndeploy, new Object[0], remoteMethods[8]);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Throwable e) {
            throw new RemoteRuntimeException("Unexpected Exception", e);
        }
    }

    /**
     * Position 9. The reply is cast to Boolean and unboxed to the primitive return type.
     */
    public final boolean usesBeanManagedTx() throws RemoteException {
        try {
            return (Boolean)this.remoteRef.invoke(this, descriptorUsesBeanManagedTx, new Object[0], remoteMethods[9]);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Throwable e) {
            throw new RemoteRuntimeException("Unexpected Exception", e);
        }
    }
}
