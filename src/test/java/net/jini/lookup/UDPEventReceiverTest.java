/*
 * Drives a real UDPEventReceiver with datagrams sent over loopback, each holding objects
 * serialized one after another, and watches deliveries through a static queue. Listeners travel by
 * value, so the receiver notifies its own deserialized copy, and that copy can report only through
 * static state. The reset method runs before and after every test, leaving no receiver, the
 * default socket factory, no buffer-size properties and an empty queue.
 */
package net.jini.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceID;
import net.jini.lookup.stub.StubDiscoveryManager;
import net.jini.lookup.stub.StubLookupService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the jobs of <code>UDPEventReceiver</code> over real UDP on the loopback address.
 */
public class UDPEventReceiverTest
{
	/**
	 * The source of the events sent.
	 */
	private static final ServiceID SOURCE = new ServiceID(1, 2);

	/**
	 * Events delivered to <code>RecordingListener</code>s.
	 */
	private static final BlockingQueue<RemoteEvent> s_delivered = new LinkedBlockingQueue<RemoteEvent>();

	/**
	 * The receiver under test, disposed after each test.
	 */
	private UDPEventReceiver m_receiver;

	/**
	 * Records the events it is notified of in <code>s_delivered</code>.
	 */
	static class RecordingListener implements RemoteEventListener, Serializable
	{
		@Override
		public void notify(RemoteEvent event)
		{
			s_delivered.add(event);
		}
	}

	/**
	 * A listener that can't be reached.
	 */
	static class FailingListener implements RemoteEventListener, Serializable
	{
		@Override
		public void notify(RemoteEvent event) throws RemoteException
		{
			throw new RemoteException("listener gone");
		}
	}

	/**
	 * A socket that records the receive buffer size asked of it.
	 */
	static class RecordingSocket extends DatagramSocket
	{
		int m_requestedBufferBytes = -1;

		RecordingSocket() throws SocketException
		{
			super();
		}

		@Override
		public synchronized void setReceiveBufferSize(int size) throws SocketException
		{
			m_requestedBufferBytes = size;
			super.setReceiveBufferSize(size);
		}
	}

	/**
	 * Hands out <code>RecordingSocket</code>s and keeps them.
	 */
	static class RecordingFactory extends DatagramSocketFactory
	{
		/**
		 * Kept across receivers, so the last entry is the socket of the most recently created one.
		 */
		final List<RecordingSocket> m_sockets = new ArrayList<RecordingSocket>();

		@Override
		public DatagramSocket createSocket() throws SocketException
		{
			RecordingSocket socket = new RecordingSocket();
			m_sockets.add(socket);
			return socket;
		}
	}

	@Before
	@After
	public void reset()
	{
		if (null != m_receiver)
			m_receiver.dispose();
		m_receiver = null;
		UDPEventReceiver.setSocketFactory(DatagramSocketFactory.getDefault());
		System.clearProperty("net.jini.lookup.UDPEventReceiver.ReceiveBufferBytesHex");
		System.clearProperty("net.jini.lookup.UDPEventReceiver.ReceiveBufferBytesHex_V1");
		s_delivered.clear();
	}

	/**
	 * Sends the given bytes from the loopback address to the receiver's port.
	 */
	private void sendBytes(byte[] payload) throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try
		{
			socket.send(new DatagramPacket(payload, payload.length, InetAddress.getLoopbackAddress(),
				m_receiver.getSocketAddress().getPort()));
		}
		finally
		{
			socket.close();
		}
	}

	/**
	 * Sends the given objects, serialized one after the other in one datagram.
	 */
	private void send(Object... objects) throws Exception
	{
		// One ObjectOutputStream serves all objects, so the datagram holds a single stream header
		// followed by each object in order: in the tests below, the listener first and then the
		// marshalled event.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		for (Object object : objects)
			out.writeObject(object);
		out.close();
		sendBytes(bytes.toByteArray());
	}

	/**
	 * Wraps an event from <code>SOURCE</code> as the message carries it.
	 */
	private static MarshalledObject<RemoteEvent> event(long id, long seq) throws Exception
	{
		return new MarshalledObject<RemoteEvent>(new RemoteEvent(SOURCE, id, seq, null));
	}

	/**
	 * Takes the next delivered event, asserting its ID and sequence number.
	 */
	private static void assertDelivered(long id, long seq) throws Exception
	{
		RemoteEvent event = s_delivered.poll(5, TimeUnit.SECONDS);
		assertEquals(SOURCE, event.getSource());
		assertEquals(id, event.getID());
		assertEquals(seq, event.getSequenceNumber());
	}

	@Test
	public void deliversEachEventOnce() throws Exception
	{
		m_receiver = new UDPEventReceiver(2);
		send(new RecordingListener(), event(7, 1));
		send(new RecordingListener(), event(7, 2));
		// Same source, ID and sequence number as the previous datagram, though with a new
		// listener, so it must be culled; the null poll below checks that no second copy arrives
		// within 300 milliseconds.
		send(new RecordingListener(), event(7, 2));
		send(new RecordingListener(), event(8, 1));
		assertDelivered(7, 1);
		assertDelivered(7, 2);
		assertDelivered(8, 1);
		assertNull(s_delivered.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void dropsBadDatagramsAndGoesOn() throws Exception
	{
		m_receiver = new UDPEventReceiver(2);
		// First a stream holding a listener but no event, then bytes that aren't a serialized
		// stream at all: neither may be delivered, and neither may stop the receiver, since the
		// later event still arrives.
		send(new RecordingListener());
		sendBytes("no serialized stream".getBytes("UTF-8"));
		send(new RecordingListener(), event(9, 1));
		assertDelivered(9, 1);
		assertNull(s_delivered.poll(300, TimeUnit.MILLISECONDS));
	}

	/**
	 * Creates a receiver of the given protocol on a socket of the factory, and returns the buffer size asked of it.
	 */
	private int requestedBufferBytes(RecordingFactory factory, int protocolVersion)
	{
		// The test relies on getSocketAddress having taken the socket from the factory and sized
		// its buffer before dispose.
		m_receiver = new UDPEventReceiver(protocolVersion);
		m_receiver.getSocketAddress();
		m_receiver.dispose();
		return factory.m_sockets.get(factory.m_sockets.size() - 1).m_requestedBufferBytes;
	}

	@Test
	public void socketComesFromFactoryWithPropertyBufferSize() throws Exception
	{
		try
		{
			UDPEventReceiver.setSocketFactory(null);
			fail("null factory accepted");
		}
		catch (IllegalArgumentException e)
		{
		}
		RecordingFactory factory = new RecordingFactory();
		UDPEventReceiver.setSocketFactory(factory);
		// The property is read as hexadecimal: 0x20000 is 131072 bytes.
		System.setProperty("net.jini.lookup.UDPEventReceiver.ReceiveBufferBytesHex", "0x20000");
		assertEquals(0x20000, requestedBufferBytes(factory, 2));
		// Not hexadecimal, so the receiver falls back to 512 KiB, 524288 bytes.
		System.setProperty("net.jini.lookup.UDPEventReceiver.ReceiveBufferBytesHex", "twenty");
		assertEquals(512 * 1024, requestedBufferBytes(factory, 2));
		// Protocol 1 reads the _V1 property, as hexadecimal even without the 0x prefix; the
		// unsuffixed property still holds twenty, so 0x30000 can only come from _V1.
		System.setProperty("net.jini.lookup.UDPEventReceiver.ReceiveBufferBytesHex_V1", "30000");
		assertEquals(0x30000, requestedBufferBytes(factory, 1));
	}

	@Test
	public void dupDetectorForgetsOldestAndComparesSourceIdAndSequence()
	{
		DupDetector detector = new DupDetector(2);
		// Capacity 2 trace: (source 1-1, ID 5, seq 1) is new; (1-2, 5, 1) is new since only the
		// source differs; (1-1, 5, 2) is new and pushes out the first; its repeat is a duplicate;
		// the forgotten first counts as new again.
		assertFalse(detector.isDup(new RemoteEvent(new ServiceID(1, 1), 5, 1, null)));
		assertFalse(detector.isDup(new RemoteEvent(new ServiceID(1, 2), 5, 1, null)));
		assertFalse(detector.isDup(new RemoteEvent(new ServiceID(1, 1), 5, 2, null)));
		assertTrue(detector.isDup(new RemoteEvent(new ServiceID(1, 1), 5, 2, null)));
		assertFalse(detector.isDup(new RemoteEvent(new ServiceID(1, 1), 5, 1, null)));
	}

	@Test
	public void disposeStopsThreadsAndClosesSocket() throws Exception
	{
		RecordingFactory factory = new RecordingFactory();
		UDPEventReceiver.setSocketFactory(factory);
		m_receiver = new UDPEventReceiver(2);
		int firstPort = m_receiver.getSocketAddress().getPort();
		send(new RecordingListener(), event(3, 1));
		assertDelivered(3, 1);
		List<Thread> workers = new ArrayList<Thread>();
		// Worker threads are found by name prefix, and exactly two must carry it while this
		// receiver runs.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("UDPEventReceiver "))
				workers.add(thread);
		assertEquals(2, workers.size());
		m_receiver.dispose();
		assertTrue(factory.m_sockets.get(0).isClosed());
		for (Thread thread : workers)
		{
			thread.join(5000);
			assertFalse(thread.getName(), thread.isAlive());
		}
		// Using the receiver after dispose takes a new socket from the same factory, on another
		// port, and delivery works again.
		assertNotEquals(firstPort, m_receiver.getSocketAddress().getPort());
		send(new RecordingListener(), event(3, 2));
		assertDelivered(3, 2);
	}

	@Test
	public void undeliverableEventCancelsRegistrationOncePerHostAndId() throws Exception
	{
		final AtomicInteger warnings = new AtomicInteger();
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				// Counts only the receiver's delivery warnings, so other log records don't disturb
				// the count of one checked below.
				if (record.getLevel() == Level.WARNING && record.getMessage().startsWith("Could not deliver"))
					warnings.incrementAndGet();
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		Logger logger = Logger.getLogger(UDPEventReceiver.class.getName());
		logger.addHandler(handler);
		try
		{
			// Building the address from raw bytes leaves it without a name, so getHostName does a
			// reverse lookup; the registrar is placed at the name the receiver resolves the
			// loopback sender to.
			String host = InetAddress.getByAddress(InetAddress.getLoopbackAddress().getAddress()).getHostName();
			StubLookupService registrar = new StubLookupService(host, SOURCE);
			StubDiscoveryManager discMgr = new StubDiscoveryManager(registrar);
			m_receiver = new UDPEventReceiver(2);
			UDPEventReceiver.setDiscoveryManager(discMgr);
			Thread.sleep(500); // discovered registrars are tracked in a thread of their own
			// The stub hands out IDs 1 and 2 here: the first is to be cancelled, the second kept.
			long cancelledID = registrar.notify(null, 0, null, null, 0).getID();
			long keptID = registrar.notify(null, 0, null, null, 0).getID();
			send(new FailingListener(), event(cancelledID, 1));
			// A second failing event with the same host and event ID must not add a second
			// warning.
			send(new FailingListener(), event(cancelledID, 2));
			send(new RecordingListener(), event(cancelledID, 3));
			// This event serves as a marker: its arrival is taken to mean both failing events were
			// handled before the warnings and the registration are checked.
			assertDelivered(cancelledID, 3);
			assertEquals(1, warnings.get());
			try
			{
				registrar.cancelEventEx(cancelledID);
				fail("registration not cancelled");
			}
			catch (UnknownLeaseException e)
			{
			}

			// With the registrar discarded, keptID's failed delivery must leave its registration
			// held, which cancelEventEx below confirms by not throwing.
			discMgr.discard(registrar);
			send(new FailingListener(), event(keptID, 1));
			send(new RecordingListener(), event(keptID, 2));
			assertDelivered(keptID, 2);
			registrar.cancelEventEx(keptID);
		}
		finally
		{
			// The logger is shared by the whole JVM, so the handler is removed even when an
			// assertion fails.
			logger.removeHandler(handler);
		}
	}
}
