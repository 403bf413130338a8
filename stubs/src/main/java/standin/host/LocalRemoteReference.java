/*
 * Stand-in for the server that hosts a remote object (a host, not rebuilt): a RemoteReference
 * that carries each call to a target object in this JVM through the Method it is given, and
 * throws what the target threw.
 */
package standin.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.concurrent.atomic.AtomicInteger;

import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;

public class LocalRemoteReference implements RemoteReference {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final Object target;
    private final int objectID = NEXT_ID.getAndIncrement();

    public LocalRemoteReference(Object target) {
        this.target = target;
    }

    public Object invoke(Remote stub, RuntimeMethodDescriptor descriptor, Object[] args, Method method)
        throws Throwable {
        try {
            return method.invoke(this.target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public int getObjectID() {
        return this.objectID;
    }
}
