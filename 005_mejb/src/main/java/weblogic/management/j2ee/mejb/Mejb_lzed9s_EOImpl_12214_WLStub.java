/*
 * A client-side proxy for a remote object that offers both the JMX-style Management operations and
 * the EJBObject operations. The first instance built runs ensureInitialized, which fills a static
 * array of sixteen remote methods and builds one RuntimeMethodDescriptor per method. All instances
 * then share those descriptors. Each public method packs its arguments into an Object array and
 * passes them to the RemoteReference, together with its descriptor and its Method. Errors, runtime
 * exceptions and the checked exceptions the method declares are rethrown unchanged. Any other
 * Throwable is wrapped in a RemoteRuntimeException.
 */
package weblogic.management.j2ee.mejb;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;

import weblogic.rmi.extensions.RemoteRuntimeException;
import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.internal.MethodDescriptor;
import weblogic.rmi.internal.Stub;
import weblogic.rmi.internal.StubInfo;
import weblogic.rmi.internal.StubInfoIntf;
import weblogic.rmi.utils.Utilities;

/**
 * getStubInfo satisfies StubInfoIntf, and every Management and EJBObject method is a forwarding
 * call through the same remote reference.
 */
public final class Mejb_lzed9s_EOImpl_12214_WLStub extends Stub implements StubInfoIntf, Management, EJBObject
{

	/**
	 * This is taken from the StubInfo once at construction. Every call on this instance goes
	 * through it, so the target object cannot change during the stub's lifetime.
	 */
	private final RemoteReference remoteRef;
	/**
	 * The StubInfo passed to the constructor. getStubInfo returns this same instance.
	 */
	private final StubInfo stubinfo;
	/**
	 * Caches the Management interface class. The first descriptor built loads it by name, and the
	 * remaining fifteen reuse it.
	 */
	private static Class managementClass;
	/**
	 * Read and written only inside the synchronized ensureInitialized. It becomes true only after
	 * all sixteen descriptors exist.
	 */
	private static boolean initialized;
	/**
	 * Position matters: index 0 must be getAttribute, 1 getAttributes, and so on through 15
	 * setAttributes, which is alphabetical order by method name. Each stub method passes
	 * methods[i] alongside the descriptor built from the same slot, so a different order would
	 * pair calls with the wrong remote method.
	 */
	private static Method methods[];
	/**
	 * Each descriptor below belongs to exactly one remote method. They are static, so every stub
	 * instance shares them once ensureInitialized has run.
	 */
	private static RuntimeMethodDescriptor getAttributeDescriptor;
	private static RuntimeMethodDescriptor getAttributesDescriptor;
	private static RuntimeMethodDescriptor getDefaultDomainDescriptor;
	private static RuntimeMethodDescriptor getEJBHomeDescriptor;
	private static RuntimeMethodDescriptor getHandleDescriptor;
	private static RuntimeMethodDescriptor getListenerRegistryDescriptor;
	private static RuntimeMethodDescriptor getMBeanCountDescriptor;
	private static RuntimeMethodDescriptor getMBeanInfoDescriptor;
	private static RuntimeMethodDescriptor getPrimaryKeyDescriptor;
	private static RuntimeMethodDescriptor invokeDescriptor;
	private static RuntimeMethodDescriptor isIdenticalDescriptor;
	private static RuntimeMethodDescriptor isRegisteredDescriptor;
	private static RuntimeMethodDescriptor queryNamesDescriptor;
	private static RuntimeMethodDescriptor removeDescriptor;
	private static RuntimeMethodDescriptor setAttributeDescriptor;
	private static RuntimeMethodDescriptor setAttributesDescriptor;

	/**
	 * The remote reference is captured before ensureInitialized runs. The static descriptors are
	 * therefore ready before the constructor returns and before any forwarding method can run.
	 */
	public Mejb_lzed9s_EOImpl_12214_WLStub(StubInfo stubinfo)
	{
		super(stubinfo);
		this.stubinfo = stubinfo;
		remoteRef = this.stubinfo.getRemoteRef();
		ensureInitialized(this.stubinfo);
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the call
	 * can sit inside an expression. Only the message is kept; the original exception is not
	 * attached as a cause.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	/**
	 * Being static and synchronized on the class means two stubs constructed at the same time
	 * cannot both build the descriptors. Each descriptor takes its per-method timeout and
	 * remote-exception wrapper class name from the StubInfo, plus the object ID of that StubInfo's
	 * remote reference. Because only the first successful call builds them, later stubs reuse
	 * values taken from the first StubInfo.
	 */
	private static synchronized void ensureInitialized(StubInfo stubinfo)
	{
		// After a successful first run, every later construction returns here without touching the
		// shared fields.
		if(initialized)
			return;
		// The remote methods are resolved from the interfaces the StubInfo reports. The code below
		// assumes at least sixteen entries, in the order described on the methods field.
		methods = Utilities.getRemoteRMIMethods(stubinfo.getInterfaces());
		// The declaring class passed here is Management for every descriptor, including the
		// EJBObject methods such as getHandle and remove. If the class cannot be loaded, the
		// resulting NoClassDefFoundError leaves initialized false, so the next construction tries
		// again.
		getAttributeDescriptor = new MethodDescriptor(methods[0], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[0]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[0]));
		getAttributesDescriptor = new MethodDescriptor(methods[1], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[1]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[1]));
		getDefaultDomainDescriptor = new MethodDescriptor(methods[2], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[2]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[2]));
		getEJBHomeDescriptor = new MethodDescriptor(methods[3], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[3]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[3]));
		getHandleDescriptor = new MethodDescriptor(methods[4], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[4]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[4]));
		getListenerRegistryDescriptor = new MethodDescriptor(methods[5], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[5]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[5]));
		getMBeanCountDescriptor = new MethodDescriptor(methods[6], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[6]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[6]));
		getMBeanInfoDescriptor = new MethodDescriptor(methods[7], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[7]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[7]));
		getPrimaryKeyDescriptor = new MethodDescriptor(methods[8], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[8]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[8]));
		invokeDescriptor = new MethodDescriptor(methods[9], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[9]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[9]));
		isIdenticalDescriptor = new MethodDescriptor(methods[10], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[10]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[10]));
		isRegisteredDescriptor = new MethodDescriptor(methods[11], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[11]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[11]));
		queryNamesDescriptor = new MethodDescriptor(methods[12], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[12]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[12]));
		removeDescriptor = new MethodDescriptor(methods[13], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[13]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[13]));
		setAttributeDescriptor = new MethodDescriptor(methods[14], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[14]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[14]));
		setAttributesDescriptor = new MethodDescriptor(methods[15], managementClass != null ? managementClass : (managementClass = loadClass("javax.management.j2ee.Management")), false, true, false, false, stubinfo.getTimeOut(methods[15]), stubinfo.getRemoteRef().getObjectID(), false, stubinfo.getRemoteExceptionWrapperClassName(methods[15]));
		// Setting the flag last means a failure partway through never marks the shared state as
		// complete.
		initialized = true;
	}

	/**
	 * Two arguments go to the remote side in declaration order. The reply is returned as-is, with
	 * no cast, because the declared result is Object.
	 */
	public final Object getAttribute(ObjectName objectname, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, RemoteException
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = objectname;
			args[1] = attribute;
			// The stub itself is passed as the proxy. The descriptor supplies call settings such
			// as the timeout, and methods[0] identifies the remote method.
			return remoteRef.invoke(this, getAttributeDescriptor, args, methods[0]);
		}
		catch(Throwable throwable)
		{
			// Error and RuntimeException are tested first so they propagate unchanged. The checks
			// that follow cover exactly the checked types this method declares.
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof MBeanException)
				throw (MBeanException)throwable;
			if(throwable instanceof AttributeNotFoundException)
				throw (AttributeNotFoundException)throwable;
			if(throwable instanceof InstanceNotFoundException)
				throw (InstanceNotFoundException)throwable;
			if(throwable instanceof ReflectionException)
				throw (ReflectionException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			// Reached only for a checked Throwable that this method does not declare. It is
			// wrapped so it can leave without a throws clause, with "Unexpected Exception" as the
			// message.
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * The attribute-name array is passed as a single argument slot rather than spread out. The
	 * reply is cast to AttributeList, so a reply of any other type fails with ClassCastException,
	 * which the catch rethrows as a RuntimeException.
	 */
	public final AttributeList getAttributes(ObjectName objectname, String attributes[]) throws InstanceNotFoundException, ReflectionException, RemoteException
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = objectname;
			args[1] = attributes;
			return (AttributeList)remoteRef.invoke(this, getAttributesDescriptor, args, methods[1]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof InstanceNotFoundException)
				throw (InstanceNotFoundException)throwable;
			if(throwable instanceof ReflectionException)
				throw (ReflectionException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * It takes no parameters, so a fresh empty array is sent. The only checked failure it can pass
	 * on is RemoteException.
	 */
	public final String getDefaultDomain() throws RemoteException
	{
		try
		{
			return (String)remoteRef.invoke(this, getDefaultDomainDescriptor, new Object[0], methods[2]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * Like the other no-argument methods, it sends an empty argument array. It casts the reply to
	 * the declared interface type.
	 */
	public final EJBHome getEJBHome() throws RemoteException
	{
		try
		{
			return (EJBHome)remoteRef.invoke(this, getEJBHomeDescriptor, new Object[0], methods[3]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * It uses slot 4 for both the descriptor and the Method, and follows the same pattern as
	 * getEJBHome.
	 */
	public final Handle getHandle() throws RemoteException
	{
		try
		{
			return (Handle)remoteRef.invoke(this, getHandleDescriptor, new Object[0], methods[4]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * It returns the remote side's ListenerRegistration after a cast. Like the other zero-argument
	 * calls, it only rethrows Error, RuntimeException and RemoteException.
	 */
	public final ListenerRegistration getListenerRegistry() throws RemoteException
	{
		try
		{
			return (ListenerRegistration)remoteRef.invoke(this, getListenerRegistryDescriptor, new Object[0], methods[5]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * The count comes back boxed as an Integer. It is returned without unboxing, so a null reply
	 * reaches the caller as null.
	 */
	public final Integer getMBeanCount() throws RemoteException
	{
		try
		{
			return (Integer)remoteRef.invoke(this, getMBeanCountDescriptor, new Object[0], methods[6]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * Sends one argument, the object name. IntrospectionException is among the checked types
	 * passed through here, which only this method declares.
	 */
	public final MBeanInfo getMBeanInfo(ObjectName objectname) throws IntrospectionException, InstanceNotFoundException, ReflectionException, RemoteException
	{
		try
		{
			Object args[] = new Object[1];
			args[0] = objectname;
			return (MBeanInfo)remoteRef.invoke(this, getMBeanInfoDescriptor, args, methods[7]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof IntrospectionException)
				throw (IntrospectionException)throwable;
			if(throwable instanceof InstanceNotFoundException)
				throw (InstanceNotFoundException)throwable;
			if(throwable instanceof ReflectionException)
				throw (ReflectionException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * The reply is returned uncast as an Object, like getAttribute.
	 */
	public final Object getPrimaryKey() throws RemoteException
	{
		try
		{
			return remoteRef.invoke(this, getPrimaryKeyDescriptor, new Object[0], methods[8]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * Returns the exact StubInfo given to the constructor, which is how StubInfoIntf callers read
	 * this stub's configuration.
	 */
	public StubInfo getStubInfo()
	{
		return stubinfo;
	}

	public final Object invoke(ObjectName objectname, String operation, Object params[], String signature[]) throws InstanceNotFoundException, MBeanException, ReflectionException, RemoteException
	{
		try
		{
			// Slots follow the remote signature: object name, operation name, parameter values,
			// signature strings.
			Object args[] = new Object[4];
			args[0] = objectname;
			args[1] = operation;
			args[2] = params;
			args[3] = signature;
			// The result is passed straight back as Object. Any cast to the operation's real
			// return type is left to the caller.
			return remoteRef.invoke(this, invokeDescriptor, args, methods[9]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof InstanceNotFoundException)
				throw (InstanceNotFoundException)throwable;
			if(throwable instanceof MBeanException)
				throw (MBeanException)throwable;
			if(throwable instanceof ReflectionException)
				throw (ReflectionException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * The Boolean reply is unboxed on return. A null reply would raise NullPointerException inside
	 * the try, and the catch rethrows it unchanged as a RuntimeException.
	 */
	public final boolean isIdentical(EJBObject ejbobject) throws RemoteException
	{
		try
		{
			Object args[] = new Object[1];
			args[0] = ejbobject;
			return (Boolean)remoteRef.invoke(this, isIdenticalDescriptor, args, methods[10]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * It has the same Boolean unboxing behaviour as isIdentical, but sends an object name instead
	 * of an EJBObject.
	 */
	public final boolean isRegistered(ObjectName objectname) throws RemoteException
	{
		try
		{
			Object args[] = new Object[1];
			args[0] = objectname;
			return (Boolean)remoteRef.invoke(this, isRegisteredDescriptor, args, methods[11]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * Both the name pattern and the query travel as separate slots, and either may be null at this
	 * layer. The reply is cast to a raw Set.
	 */
	public final Set queryNames(ObjectName objectname, QueryExp queryexp) throws RemoteException
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = objectname;
			args[1] = queryexp;
			return (Set)remoteRef.invoke(this, queryNamesDescriptor, args, methods[12]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * Any reply value is ignored. RemoveException is checked after RemoteException, and it is the
	 * one checked type specific to this method.
	 */
	public final void remove() throws RemoteException, RemoveException
	{
		try
		{
			remoteRef.invoke(this, removeDescriptor, new Object[0], methods[13]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			if(throwable instanceof RemoveException)
				throw (RemoveException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * It returns nothing, so only the exception mapping matters. Six checked types are passed
	 * through, more than any other method in this stub.
	 */
	public final void setAttribute(ObjectName objectname, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, RemoteException
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = objectname;
			args[1] = attribute;
			remoteRef.invoke(this, setAttributeDescriptor, args, methods[14]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof InstanceNotFoundException)
				throw (InstanceNotFoundException)throwable;
			if(throwable instanceof AttributeNotFoundException)
				throw (AttributeNotFoundException)throwable;
			if(throwable instanceof InvalidAttributeValueException)
				throw (InvalidAttributeValueException)throwable;
			if(throwable instanceof MBeanException)
				throw (MBeanException)throwable;
			if(throwable instanceof ReflectionException)
				throw (ReflectionException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}

	/**
	 * The attribute list goes out as one slot. The reply is cast to AttributeList and returned to
	 * the caller.
	 */
	public final AttributeList setAttributes(ObjectName objectname, AttributeList attributelist) throws InstanceNotFoundException, ReflectionException, RemoteException
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = objectname;
			args[1] = attributelist;
			return (AttributeList)remoteRef.invoke(this, setAttributesDescriptor, args, methods[15]);
		}
		catch(Throwable throwable)
		{
			if(throwable instanceof Error)
				throw (Error)throwable;
			if(throwable instanceof RuntimeException)
				throw (RuntimeException)throwable;
			if(throwable instanceof InstanceNotFoundException)
				throw (InstanceNotFoundException)throwable;
			if(throwable instanceof ReflectionException)
				throw (ReflectionException)throwable;
			if(throwable instanceof RemoteException)
				throw (RemoteException)throwable;
			throw new RemoteRuntimeException("Unexpected Exception", throwable);
		}
	}
}
