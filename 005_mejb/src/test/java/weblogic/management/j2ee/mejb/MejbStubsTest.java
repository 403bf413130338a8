/*
 * Tests the two MEJB stubs, Mejb_lzed9s_HomeImpl_12214_WLStub and Mejb_lzed9s_EOImpl_12214_WLStub.
 * One test runs create() end to end and compares the answers with the platform MBean server. Two
 * tests put a recording proxy behind a LocalRemoteReference and check which server method each
 * stub call reaches and with what arguments. The last puts a reference that always throws behind
 * the stubs: exceptions the called method declares must come out as they are, and others wrapped
 * in RemoteRuntimeException.
 */
package weblogic.management.j2ee.mejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;

import org.junit.jupiter.api.Test;

import standin.host.LocalRemoteReference;
import standin.host.ManagementHomeBean;
import weblogic.ejb20.interfaces.RemoteHome;
import weblogic.rmi.extensions.RemoteRuntimeException;
import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.internal.StubInfo;

class MejbStubsTest
{
	/**
	 * Interfaces given both to StubInfo and to the recording proxy, one array for the home stub
	 * and one for the bean stub.
	 */
	private static final Class[] HOME = {ManagementHome.class, RemoteHome.class};
	private static final Class[] BEAN = {Management.class};

	/**
	 * Filled by the recorder in call order; JUnit makes a new test instance for each test by
	 * default, so the list starts empty each time.
	 */
	private final List<String> calls = new ArrayList<>();

	/** A server object that records each call it receives as name(parameter types)=arguments. */
	private Object recorder(Class... interfaces)
	{
		// The handler answers TRUE for methods returning boolean, so usesBeanManagedTx and
		// isRegistered return true, and null for everything else.
		return Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, (p, m, a) -> {
			// For getMBeanCount() this gives getMBeanCount[]=null, because a call with no
			// arguments gets null instead of an argument array.
			calls.add(m.getName() + Arrays.toString(m.getParameterTypes()) + "=" + Arrays.deepToString(a));
			return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
		});
	}

	/**
	 * A reference whose invoke always throws t, so a test can see what a stub does with one chosen
	 * exception.
	 */
	private static RemoteReference throwing(Throwable t)
	{
		return new RemoteReference()
		{
			public Object invoke(Remote stub, RuntimeMethodDescriptor d, Object[] args, Method m) throws Throwable
			{
				throw t;
			}

			public int getObjectID()
			{
				return 0;
			}
		};
	}

	@Test
	void createThenReadThePlatformMBeanServer() throws Exception
	{
		ManagementHome home = new Mejb_lzed9s_HomeImpl_12214_WLStub(new StubInfo(
			new LocalRemoteReference(new ManagementHomeBean(Mejb_lzed9s_EOImpl_12214_WLStub::new)), HOME));
		Management mejb = home.create();
		MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
		ObjectName runtime = new ObjectName("java.lang:type=Runtime");
		// Each value must match what the platform MBean server reports when asked directly.
		assertEquals(platform.getMBeanCount(), mejb.getMBeanCount());
		assertEquals(platform.queryNames(new ObjectName("java.lang:*"), null), mejb.queryNames(new ObjectName("java.lang:*"), null));
		assertEquals(System.getProperty("java.vm.name"), mejb.getAttribute(runtime, "VmName"));
		assertThrows(InstanceNotFoundException.class, () -> mejb.getAttribute(new ObjectName("test:type=Missing"), "VmName"));
	}

	@Test
	void homeCallsReachTheServerMethodOfTheSameName() throws Exception
	{
		Mejb_lzed9s_HomeImpl_12214_WLStub home = new Mejb_lzed9s_HomeImpl_12214_WLStub(
			new StubInfo(new LocalRemoteReference(recorder(HOME)), HOME));
		// Handle is cast so that the remove(Handle) overload is chosen, which the expected entry
		// below names.
		home.allocateEJBObject("pk");
		home.getIsIdenticalKey();
		home.remove((Handle)null);
		assertEquals(true, home.usesBeanManagedTx());
		// getIsIdenticalKey and usesBeanManagedTx take no arguments, so their entries end in
		// =null.
		assertEquals(List.of("allocateEJBObject[class java.lang.Object]=[pk]", "getIsIdenticalKey[]=null",
			"remove[interface javax.ejb.Handle]=[null]", "usesBeanManagedTx[]=null"), calls);
	}

	@Test
	void beanCallsReachTheServerMethodOfTheSameName() throws Exception
	{
		Mejb_lzed9s_EOImpl_12214_WLStub mejb = new Mejb_lzed9s_EOImpl_12214_WLStub(
			new StubInfo(new LocalRemoteReference(recorder(BEAN)), BEAN));
		ObjectName name = new ObjectName("test:type=T");
		mejb.getAttributes(name, new String[]{"A"});
		mejb.getMBeanCount();
		// The Integer 1 travels in an Object[] and the signature names int; deepToString prints
		// them as [1] and [int].
		mejb.invoke(name, "op", new Object[]{1}, new String[]{"int"});
		assertEquals(true, mejb.isRegistered(name));
		mejb.setAttributes(name, new AttributeList());
		// Array parameter types print under their JVM names, such as class [Ljava.lang.String;,
		// and the empty AttributeList prints as [].
		assertEquals(List.of("getAttributes[class javax.management.ObjectName, class [Ljava.lang.String;]=[test:type=T, [A]]",
			"getMBeanCount[]=null",
			"invoke[class javax.management.ObjectName, class java.lang.String, class [Ljava.lang.Object;, class [Ljava.lang.String;]=[test:type=T, op, [1], [int]]",
			"isRegistered[class javax.management.ObjectName]=[test:type=T]",
			"setAttributes[class javax.management.ObjectName, class javax.management.AttributeList]=[test:type=T, []]"), calls);
	}

	@Test
	void declaredExceptionsPassUnchangedOthersAreWrapped() throws Exception
	{
		ObjectName name = new ObjectName("test:type=T");
		InstanceNotFoundException notFound = new InstanceNotFoundException("gone");
		// getAttribute declares InstanceNotFoundException, so the very instance thrown by the
		// reference must come out.
		assertSame(notFound, assertThrows(InstanceNotFoundException.class,
			() -> new Mejb_lzed9s_EOImpl_12214_WLStub(new StubInfo(throwing(notFound), BEAN)).getAttribute(name, "A")));
		IntrospectionException undeclared = new IntrospectionException("not declared by getAttribute");
		// getAttribute does not declare IntrospectionException, so it comes out as the cause of a
		// RemoteRuntimeException.
		assertSame(undeclared, assertThrows(RemoteRuntimeException.class,
			() -> new Mejb_lzed9s_EOImpl_12214_WLStub(new StubInfo(throwing(undeclared), BEAN)).getAttribute(name, "A")).getCause());

		CreateException createFailed = new CreateException("no bean");
		// create declares CreateException, so it passes unchanged; RemoveException below is not
		// declared and gets wrapped.
		assertSame(createFailed, assertThrows(CreateException.class,
			() -> new Mejb_lzed9s_HomeImpl_12214_WLStub(new StubInfo(throwing(createFailed), HOME)).create()));
		RemoveException notCreate = new RemoveException("not declared by create");
		assertSame(notCreate, assertThrows(RemoteRuntimeException.class,
			() -> new Mejb_lzed9s_HomeImpl_12214_WLStub(new StubInfo(throwing(notCreate), HOME)).create()).getCause());
	}
}
