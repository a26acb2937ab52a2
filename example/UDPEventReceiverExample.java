/*
 * Runs the receiver end to end in one JVM over the loopback address: datagrams holding an
 * RMI-exported listener's stub and an event go to the receiver's port, and a repeated event is
 * culled. Once the listener is unexported, an undeliverable event must make the receiver cancel
 * its registration at the stub registrar.
 */
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.rmi.MarshalledObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceID;
import net.jini.lookup.UDPEventReceiver;
import net.jini.lookup.stub.StubDiscoveryManager;
import net.jini.lookup.stub.StubLookupService;

/**
 * Example of the library's use on the loopback address: the caller's part receives events through
 * <code>UDPEventReceiver</code>, and the lookup service's sending part sends them.  The lookup service and its
 * discovery are the stand-ins of <code>stubs/</code>.
 */
public class UDPEventReceiverExample
{
	/**
	 * Counts the events the listener prints.
	 */
	private static final CountDownLatch s_printed = new CountDownLatch(3);

	/**
	 * Sends the listener's stub and the event in one datagram, as a lookup service does.
	 */
	private static void send(DatagramSocket socket, int port, RemoteEventListener stub, RemoteEvent event) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(stub);
		out.writeObject(new MarshalledObject<RemoteEvent>(event));
		out.close();
		socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), port));
	}

	/**
	 * Runs the example.
	 * 
	 * @param args not used
	 */
	public static void main(String[] args) throws Exception
	{
		// Set before exportObject, since the exported stub carries this host name and the receiver
		// calls back through it.
		System.setProperty("java.rmi.server.hostname", "localhost");
		RemoteEventListener listener = new RemoteEventListener()
		{
			@Override
			public void notify(RemoteEvent event)
			{
				System.out.println("Received event " + event.getID() + ", sequence number " + event.getSequenceNumber());
				s_printed.countDown();
			}
		};
		RemoteEventListener stub = (RemoteEventListener)UnicastRemoteObject.exportObject(listener, 0);

		// The lookup service at the name the receiver resolves the loopback address to, and its discovery:
		String host = InetAddress.getByAddress(InetAddress.getLoopbackAddress().getAddress()).getHostName();
		StubLookupService registrar = new StubLookupService(host, new ServiceID(1, 2));
		UDPEventReceiver.setDiscoveryManager(new StubDiscoveryManager(registrar));

		UDPEventReceiver receiver = new UDPEventReceiver(2);
		// The stub registrar ignores every argument and hands out its next event ID, which is 1
		// for this fresh instance.
		long eventID = registrar.notify(null, 0, stub, null, 0).getID();
		int port = receiver.getSocketAddress().getPort();
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The second 2 is a duplicate, so the latch, counting down from 3, reaches zero after the
		// third distinct event.
		for (long seqNum : new long[] {1, 2, 2, 3})
			send(socket, port, stub, new RemoteEvent(registrar.getServiceID(), eventID, seqNum, null));
		// Returns false rather than throwing after 10 seconds, so the example goes on even if
		// fewer events came through.
		s_printed.await(10, TimeUnit.SECONDS);

		// The listener is gone: the receiver cancels the registration of the undeliverable event.
		UnicastRemoteObject.unexportObject(listener, true);
		// Sequence number 4 is new, so it passes the duplicate check, and the call to the
		// unexported stub then fails.
		send(socket, port, stub, new RemoteEvent(registrar.getServiceID(), eventID, 4, null));
		Thread.sleep(2000);
		try
		{
			// Succeeding here would mean the stub registrar still held the ID, that is, the
			// receiver had not cancelled it.
			registrar.cancelEventEx(eventID);
			throw new IllegalStateException("The registration of event " + eventID + " is still held");
		}
		catch (UnknownLeaseException e)
		{
			System.out.println("The receiver cancelled the registration of event " + eventID);
		}
		socket.close();
		receiver.dispose();
	}
}
