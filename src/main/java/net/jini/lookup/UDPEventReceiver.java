/*
 * Receives remote event notifications as UDP datagrams and hands each one to the listener that
 * came with it. A receiver thread reads raw datagrams off the socket and appends them to a shared
 * queue. A second thread takes messages from that queue, deserializes a listener and an event,
 * drops duplicates, and calls the listener. The socket and both threads are created together on
 * the first call to getSocketAddress, and dispose tears them down. Static discovery state maps
 * registrar hosts to registrars, so that when delivery fails the event lease can be cancelled at
 * the registrar that sent it.
 */
package net.jini.lookup;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistrarEx;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;

/**
 * Receives event notification messages over a UDP datagram socket.
 * 
 * <p>The socket is created lazily from the configured <code>DatagramSocketFactory</code>; its address is returned by
 * <code>UDPEventReceiver.getSocketAddress()</code>.
 * </p>
 * 
 * <p>The class discards duplicate events and continuously receives and deserializes incoming messages, delivering
 * each event to the <code>RemoteEventListener</code> sent along with it.</p>
 */
public class UDPEventReceiver
{
	/**
	 * Internally logs data useful to diagnose problems.
	 */
	private static final Logger s_logger = Logger.getLogger(UDPEventReceiver.class.getName());
	
	/**
	 * Factory generating the socket this class receives events on.
	 * 
	 * @see #setSocketFactory(DatagramSocketFactory)
	 */
	private static DatagramSocketFactory s_socketFactory = DatagramSocketFactory.getDefault();
	
	/**
	 * Synchronizes access to <code>s_socketFactory</code>
	 */
	private static final Object s_socketFactoryLock = new Object();
	
	/**
	 * Discovery manager whose discoveries are tracked in <code>s_registrars</code>, so the class can find the originating
	 * registrar of an event it cannot deliver.
	 */
	private static DiscoveryManagement s_discMgr = null;
	
	/**
	 * Synchronizes access to <code>s_discMgr</code> and <code>s_registrars</code>
	 */
	private static final Object s_discMgrLock = new Object();
	
    /**
     * Keys are lower-case registrar host names.  Values are the ServiceRegistrars found at that host.
     */
    private final static Map<String, ServiceRegistrar> s_registrars = new HashMap<String, ServiceRegistrar>();

	/**
	 * This lock synchronizes access to the state of the UDPEventReceiver.
	 */
	private Object m_synch = new Object();	
	
	/**
	 * UDP socket upon which listener messages are received.
	 */
	private DatagramSocket m_socket;
	
	/**
	 * The socket address from which <code>this</code> receives events.
	 */
	private InetSocketAddress m_socketAddr;
	
	/**
	 * Continuously receives messages on <code>m_socket</code>.
	 */
	private Thread m_receiverThread;
	
	/**
	 * Continuously dequeues messages from <code>m_rawQueue</code>, deserializes and forwards them to the
	 * local client's <code>RemoteEventListener</code> to deliver them.
	 */
	private DeserializeAndDeliverThread m_deserializeAndDeliverThread;
    
    /**
     * Reduces duplicate events received.
     */
    private DupDetector m_dupDetector;
	
	/**
	 * Continuously receives datagrams on the socket and queues them in <code>m_rawQueue</code>.
	 */
	private class ReceiverThread extends Thread 
	{
		/**
		 * This one buffer is reused for every receive. At 64 KiB it is larger than the biggest
		 * possible UDP payload, so a datagram never has to be cut short.
		 */
		byte[] m_buffer = null;
		DatagramPacket m_packet;
		/**
		 * The socket this thread was started for; <code>dispose()</code> closes it.
		 */
		final DatagramSocket m_threadSocket = m_socket;
		/**
		 * m_threadSocket is read from m_socket while this constructor runs, so getSocket must
		 * assign m_socket before it creates this thread. Otherwise the run loop would hit a null
		 * socket and the thread would end at once.
		 */
		ReceiverThread()
		{
			this.setName("UDPEventReceiver ReceiverThread");
			this.setDaemon(true);
			m_buffer = new byte[DEFAULT_RECV_BUFFER_BYTES_V1];
			m_packet = new DatagramPacket(m_buffer, m_buffer.length);
		}

		@Override
		public void run()
		{
			try
			{
				s_logger.info("UDPEventReceiver ReceiverThread running");
				DatagramSocket socket = m_threadSocket;
				int errorCount = 0;  // number of consecutive receive failures
				// Interrupting this thread does not unblock receive. The loop ends only because
				// dispose closes the socket, which makes receive throw, and the next check then
				// sees the socket closed.
				while (!socket.isClosed())
				{
					byte[] bytesRead;
					try
					{
						socket.receive(m_packet);
						// Copying is needed because m_buffer is overwritten by the next receive.
						// getLength gives the size of this datagram only, not of the whole buffer.
						bytesRead = new byte[m_packet.getLength()];
						System.arraycopy(m_packet.getData(), 0, bytesRead, 0, m_packet.getLength());
						errorCount = 0;
					}
					catch (Throwable e)
					{
						// Keep receiving after a failure, but slow down once failures repeat.
						errorCount++;
						s_logger.log(
							Level.WARNING,
							"UDPEventReceiver receiverThread receive failed (perhaps in shutdown or OS doesn't have handles available):" + e,
							e);
						bytesRead = null;
						// Example: failures four in a row are only logged. The fifth logs the
						// throttling warning once, and from the fifth onward each failure sleeps
						// 500 ms. One successful receive resets the count to 0.
						if (errorCount >= 5)
						{
							if (errorCount == 5)
								s_logger.log(
									Level.WARNING,
									"UDPEventReceiver receiverThread has experienced repeated problems.  Throttling the receiverThread to prevent starving the system");
							// throttle repeated failures
							try
							{
								Thread.sleep(500);
							}
							catch (InterruptedException ie)
							{
							}
						}
					}
					if (null != bytesRead)
					{
						synchronized (m_rawQueue)
						{
							s_logger.fine("UDPEventReceiver received an event");
							// Pass along a copy of this message so some other thread can decode it:
							m_rawQueue.addLast(new ReceivedMessage(m_packet.getAddress(), bytesRead));
							// Wakes the deserializing thread if it is waiting in getNextMessage.
							m_rawQueue.notifyAll();
						}
					}
				}
			}
			catch (Throwable th)
			{
				s_logger.log(
					Level.WARNING,
					"The UDPEventReceiver receiverThread has shut down.  Details: " + th,
					th);
			}
		}
	}
	
	/**
	 * The event notification messaging we receive is encapsulated in this class.
	 */
	private static class ReceivedMessage
	{
		/**
		 * Address where we received this message.
		 */
		private final InetAddress m_source;
		
		/**
		 * The message payload.
		 */
		private final byte[] m_payload;
		
		/**
		 * The normal constructor.
		 * 
		 * @param source the originator of the message
		 * @param payload the message in its entirety
		 */
		public ReceivedMessage(
			final InetAddress source,
			final byte[] payload)
		{
			m_source = source;
			m_payload = payload;
		}
		
		/**
		 * Creates an <code>ObjectInputStream</code> which can deserialize our payload
		 * 
		 * @return the stream, or null if it could not be created
		 */
		public ObjectInputStream getInputStream()
		{
			try
			{
				// The ObjectInputStream constructor reads the stream header at once, so an empty
				// or truncated payload fails here. The null return makes the caller skip the
				// message.
				return new ObjectInputStream(new ByteArrayInputStream(m_payload));
			}
			catch (Throwable e)
			{
				s_logger.log(
					Level.WARNING,
					"UDPEventReceiver.ReceivedMessage failed to make ObjectInputStream:" + e,
					e);
				return null;
			}
		}
	}
	
	/**
	 * Holds messages received by <code>ReceiverThread</code> that are not yet deserialized.
	 */
    private final LinkedList<ReceivedMessage> m_rawQueue = new LinkedList<ReceivedMessage>();
	
	/**
	 * Events we already printed an error about.  Don't spam the logs with client/server failures!
	 */
	private final Set<String> m_ignoredEvents = new HashSet<String>();
	
	/**
	 * Whether the deserializing thread keeps processing messages.
	 */
	private boolean m_isRunning = false;
	
	/**
	 * Protocol agreed between listening registrars and servers.  Defines implementation logic and
	 * event serialization formats.
	 */
	private final int m_protocolVersion;
	
	/**
	 * 65536 bytes. It sizes the datagram buffer and is also the default socket receive buffer for
	 * protocol 1.
	 */
	private static final int DEFAULT_RECV_BUFFER_BYTES_V1 = 64 *1024;  // 64k default receive buffer
	/**
	 * 524288 bytes, the default socket receive buffer for every protocol other than 1.
	 */
	private static final int DEFAULT_RECV_BUFFER_BYTES_V2 = 512 * 1024;
	
	
	/**
	 * Dequeues messages from <code>m_rawQueue</code>, deserializes them and forwards the event(s) to the
	 * local client's <code>RemoteEventListener</code>
	 */
	private class DeserializeAndDeliverThread extends Thread
	{
		DeserializeAndDeliverThread()
		{
			this.setName("UDPEventReceiver DeserializeAndDeliverThread");
			this.setDaemon(true);
		}

		/**
		 * Waits for and removes the next message from <code>m_rawQueue</code>.
		 * 
		 * @return the next <code>ReceivedMessage</code> from the queue, or null if interrupted while the queue is empty
		 */
		private ReceivedMessage getNextMessage()
		{
			ReceivedMessage message = null;
			synchronized (m_rawQueue)
			{
				// The loop re-checks the size after each wakeup, so a notify or spurious wakeup
				// with nothing queued goes back to waiting.
				while (0 == m_rawQueue.size())
				{
					try
					{
						m_rawQueue.wait();
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
				// see if there is a message in the raw queue:
				try
				{
					// After an interrupt the queue may still be empty. removeFirst then throws,
					// and the method returns null.
					message = m_rawQueue.removeFirst();
				}
				catch (NoSuchElementException e)
				{
					message = null;
				}
			}
			return message;
		}

		@Override
		public void run()
		{
			try
			{
				// dispose clears this flag and then interrupts. The thread notices the flag only
				// after getNextMessage returns, so a message taken just before shutdown may still
				// be delivered.
				while (m_isRunning)
				{
					RemoteEvent event = null;
					RemoteEventListener listener = null;
					// get a message...
					ReceivedMessage message = getNextMessage();
					// A null message, for example after an interrupt, leaves event null. The loop
					// then simply re-checks m_isRunning.
					ObjectInputStream inputStream = null == message ? null : // no message...no stream
						message.getInputStream();
					if (inputStream != null)
					{
						try
						{
							// Only protocol 2 is decoded. For any other value the event stays null
							// and the message is dropped without delivery.
							switch (m_protocolVersion)
							{
								case 2:
									// The message carries the RemoteEventListener to use, followed by the event as a MarshalledObject.
									listener = (RemoteEventListener)inputStream.readObject();
									try
									{
										MarshalledObject mo = (MarshalledObject) inputStream.readObject();
										// get deserializes the event from the bytes held inside
										// the MarshalledObject, so a class missing for the event
										// fails here rather than when the listener is read.
										event = (RemoteEvent)mo.get();
									}
									catch (EOFException eofe)
									{
										// The listener was read but no event followed, so event
										// stays null and nothing is delivered.
										s_logger.log(
											Level.WARNING,
											"UDPEventReceiver.DeserializeAndDeliverThread didn't receive MarshalledObject.  Invalid protocol.  Details:" + eofe,
											eofe);
									}
									break;
								default:
									break;
							}
						}
						catch (Throwable e)
						{
							s_logger.log(
								Level.WARNING,
								"UDPEventReceiver.DeserializeAndDeliverThread failed to readObject:" + e,
								e);
							event = null;
						}
						finally
						{
							// Closing in finally releases the stream whether decoding succeeded,
							// failed or hit EOF.
							inputStream.close();
						}

					}
					
					if (null != event)
					{
						// Is this an event we've already seen?  Cull it if yes:
						if (!m_dupDetector.isDup(event))
						{
							if (listener != null)
							{
								try
								{
									listener.notify(event);
								}
								catch (Throwable e)
								{
									// Report and handle each undeliverable event only once per sending host.
									String registrarHost = message.m_source.getHostName();
									// Example: a first failure for host "hostA" and event ID 7
									// adds "hostA;7", logs, and tries to cancel the lease. Later
									// failures for the same key are neither logged nor cancelled
									// again.
									if (m_ignoredEvents.add(registrarHost + ";" + event.getID()))
									{
										s_logger.log(Level.WARNING, "Could not deliver event via RMI from " + registrarHost+".  Details: "+e, e);
										ServiceRegistrar registrar;
										// Find the sending registrar so we can cancel the event lease.
										synchronized (s_discMgrLock)
										{
											// getHostName may do a reverse lookup. The result is
											// lower-cased to match the keys that the discovery
											// listener stores from locator hosts.
											registrar = s_registrars.get(registrarHost.toLowerCase());
										}
										// A registrar that is not a ServiceRegistrarEx is skipped,
										// so for it the lease is left as it is.
										if (null != registrar && registrar instanceof ServiceRegistrarEx)
										{
											try
											{
												((ServiceRegistrarEx)registrar).cancelEventEx(event.getID());
											}
											catch (RemoteException ex)
											{
												s_logger.log(
													Level.FINE,
													"Failed to cancel event lease: remote exception from "+registrarHost,
													ex);
											}
											catch (UnknownLeaseException ex)
											{
												s_logger.log(
													Level.FINE,
													"Failed to cancel event lease: unknown lease via "+registrarHost,
													ex);
											}
											catch (RuntimeException ex)
											{
												s_logger.log(
													Level.FINE,
													"Failed to cancel event lease: runtime exception from "+registrarHost,
													ex);
											}
										}
									}
								}
							}	
						}
					}
				}
			}
			catch (Throwable th)
			{
				s_logger.log(
					Level.WARNING,
					"The UDPEventReceiver DeserializeAndDeliverThread has shut down.  Details: " + th,
					th);
			}
		}
	}
	
	/**
	 * Creates a receiver for the given protocol version.
	 * 
	 * @param protocolVersion the protocol used by this service
	 */
	public UDPEventReceiver(
	    final int protocolVersion)
	{
		// No socket or thread is created here. That happens on the first getSocketAddress call.
		m_protocolVersion = protocolVersion;
	}
	
	/**
	 * Gets (and initializes if necessary) the socket this class receives events on, starting the worker
	 * threads tied to it.
	 * 
	 * @return the <code>DatagramSocket</code> used by this class to receive events
	 */
	private DatagramSocket getSocket()
	{
		synchronized(m_synch)
		{
			if (null == m_socket)
			{
				// 0 means no valid override was given, so the default or the socket's own size is
				// used.
				int rcvBufferBytes = 0;
				try
				{
					String propKey = "net.jini.lookup.UDPEventReceiver.ReceiveBufferBytesHex";
					// Protocol 1 reads its own property. All other versions share the un-suffixed
					// key.
					if (m_protocolVersion == 1)
						propKey = "net.jini.lookup.UDPEventReceiver.ReceiveBufferBytesHex_V1";
					String hexBytes = System.getProperty(propKey);
					if (null != hexBytes)
					{
						if (hexBytes.startsWith("0x"))
							hexBytes = hexBytes.substring(2);
						// Example: "0x80000" loses the "0x" and parses as 524288. "0X80000" is not
						// stripped, fails to parse, and falls back to the default.
						rcvBufferBytes = Integer.parseInt(hexBytes, 16);
					}
				}
				catch (NumberFormatException e)
				{
					s_logger.log(Level.WARNING, "Could not parse requested receive buffer size, using default");
				}
				try
				{
					s_logger.info("Initializing UDPEventReceiver...");
					DatagramSocket socket = getSocketFactory().createSocket();
					try
					{
						int origSize = socket.getReceiveBufferSize();
						int	defaultSize = m_protocolVersion == 1 ? DEFAULT_RECV_BUFFER_BYTES_V1 : DEFAULT_RECV_BUFFER_BYTES_V2;
						// A positive requested size always wins, even if it is smaller than the
						// current size. Otherwise the buffer only grows. Example: protocol 1 with
						// an OS size of 8192 becomes 65536, and with 212992 it stays 212992 and is
						// not set at all.
						int newSize = (rcvBufferBytes > 0? rcvBufferBytes : defaultSize > origSize ? defaultSize : origSize);
						if (newSize != origSize)
						{
							socket.setReceiveBufferSize(newSize);
							int actualRcvBufferBytes = socket.getReceiveBufferSize();
							// The OS may clamp or adjust the value it was given, so the size is
							// read back and compared.
							if (actualRcvBufferBytes == newSize)
							{
								s_logger.log(Level.INFO, "UDP receive buffer size set to " + actualRcvBufferBytes);
							}
							else
							{
								s_logger.log(Level.WARNING, "UDP receive buffer size not equal to requested size. Requested=" + newSize + " Actual=" + actualRcvBufferBytes); 
							}
						}
					}
					catch (SocketException e)
					{
						s_logger.log(Level.WARNING, "Could not set datagram socket receive buffer size", e); 
					}
					// m_socket is assigned only once creation succeeded. If creation fails it
					// stays null, so the next call tries again.
					m_socket = socket;
					m_socketAddr = getAssignedSocketAddress(socket);
				}
				catch (SocketException e)
				{
					// A failed socket creation reaches callers of getSocketAddress as an unchecked
					// exception.
					throw new IllegalStateException("Could not create datagram socket for UDPEventReceiver", e);
				}
				
				m_dupDetector = new DupDetector(50);
				// The flag must be true before the deserializing thread starts. Otherwise its loop
				// would exit on the first check.
				m_isRunning = true;
				m_deserializeAndDeliverThread = new DeserializeAndDeliverThread();
				m_deserializeAndDeliverThread.start();
				
				// The receiver is built last, after m_socket is set, because it captures the
				// socket at construction.
				m_receiverThread = new ReceiverThread();
				m_receiverThread.start();
			}
			return m_socket;
		}
	}
	
	/**
	 * Sets this class's <code>DatagramSocketFactory</code>.
	 * 
	 * Only affects sockets created after this call, so call it before calling <code>getSocketAddress()</code>.
	 * 
	 * @param factory generates sockets used by this class to receive events
	 * @throws IllegalArgumentException if passed a null argument
	 */
	public static void setSocketFactory(DatagramSocketFactory factory)
	{
		// The check happens before the lock is taken, so a null factory never replaces the current
		// one.
		if (null == factory)
			throw new IllegalArgumentException("Null factories are not allowed");
		synchronized (s_socketFactoryLock)
		{
			s_socketFactory = factory;
		}
	}
	
	/**
	 * Returns the instance of <code>DatagramSocketFactory</code> our code uses to create the event-receiving
	 * socket.
	 * 
	 * @return the instance of <code>DatagramSocketFactory</code> we use
	 */
	private static DatagramSocketFactory getSocketFactory()
	{
		synchronized (s_socketFactoryLock)
		{
			return s_socketFactory;
		}
	}
	
	/**
	 * Registers the application's discovery manager, whose discovered registrars are used to cancel event leases
	 * for events that cannot be delivered.
	 * 
	 * @param discMgr the discovery manager; ignored if null or if a discovery manager is already set
	 */
	public static void setDiscoveryManager(DiscoveryManagement discMgr)
	{
		// A null manager is ignored. Only the first non-null manager is kept, until dispose clears
		// it.
		if (null != discMgr)
		{
			synchronized (s_discMgrLock)
			{
				// Don't replace an existing discovery manager.
				if (null != s_discMgr)
					return;
				s_discMgr = discMgr;
			}
			// The listener is added outside the lock. Only the call that stored the manager
			// reaches this line.
			s_discMgr.addDiscoveryListener(s_discoveryListener);
		}
	}
	
	/**
	 * Shuts down and releases all resources held by this <code>UDPEventReceiver</code>.  Interrupts the worker threads,
	 * closes the socket and removes our discovery listener from <code>s_discMgr</code>.
	 */
	public void dispose()
	{
		// Stop the worker threads and close the socket:
		synchronized (m_synch)
		{   
			// The flag is cleared before the interrupt, so the deserializing thread exits when its
			// wait is broken.
			m_isRunning = false;
			if (m_receiverThread != null)
			{
				m_receiverThread.interrupt();
				m_receiverThread = null;
			}
			if (m_deserializeAndDeliverThread != null)
			{
				m_deserializeAndDeliverThread.interrupt();
				m_deserializeAndDeliverThread = null;
			}
			if (m_socket != null)
			{
				// Closing the socket is what stops the receiver thread, since it does not react to
				// the interrupt while blocked in receive.
				m_socket.close();
				m_socket = null;
				m_socketAddr = null;
			}
		}
		
		// Unsubscribe from discovery events:
		synchronized (s_discMgrLock)
		{
			// The discovery state is static, so disposing any instance detaches the listener and
			// empties s_registrars for all instances.
			if (null != s_discMgr)
			{
				s_discMgr.removeDiscoveryListener(s_discoveryListener);
				s_discMgr = null;
				s_registrars.clear();
			}
		}
	}
	
	/**
	 * Returns the address events should be sent to, creating the socket if necessary.
	 * 
	 * @return the socket address this receiver listens on
	 */
	public InetSocketAddress getSocketAddress()
	{
		// getSocket creates the socket and address under m_synch on first use, but m_socketAddr is
		// read after the lock is released.
		getSocket();
		return m_socketAddr;
	}
	
	/**
	 * Builds the address of the given socket from the local host address and the socket's local port.
	 * 
	 * @param socket the socket events are received on
	 * @return the socket address to advertise
	 */
	private static InetSocketAddress getAssignedSocketAddress(DatagramSocket socket)
	{
		InetSocketAddress ret = null;
		InetAddress myAddress;
		try
		{
			// If the local host cannot be resolved, a null address makes InetSocketAddress use the
			// wildcard address, while keeping the real port.
			myAddress = InetAddress.getLocalHost();
		}
		catch (UnknownHostException e)
		{
			myAddress = null;
		}
		// The port comes from the socket as the factory bound it, which may be an ephemeral port.
		int port = socket.getLocalPort();
		ret = new InetSocketAddress(myAddress, port);
		s_logger.info("UDPEventReceiver assigned socket [" + ret.toString() + "]");
		s_logger.finer("getSocketAddress: returning socket address:" + ret);
		return ret;
	}
	
	/**
	 * Tracks discovered registrars by host in <code>s_registrars</code>, so leases of undeliverable events can be cancelled.
	 */
	private static DiscoveryListener s_discoveryListener = new DiscoveryListener()
	{
		@Override
		public void discovered(DiscoveryEvent e)
		{
			// Look up the registrar hosts in a background thread to avoid blocking discovery.
			new Thread (new Runnable()
			{
				public void run()
				{
					// getLocator may be a remote call, so each discovery event gets its own
					// thread. A registrar whose locator fails is skipped without logging.
					for (ServiceRegistrar reg : e.getRegistrars())
					{
						try
						{
							String host = reg.getLocator().getHost();
							synchronized(s_discMgrLock)
							{
								// Only one registrar is kept per host, and a later discovery on
								// the same host replaces the earlier one.
								s_registrars.put(host.toLowerCase(), reg);
							}
						}
						catch (RemoteException ex) {}
					}
				}
			}).start();
		}
		@Override
		public void discarded(DiscoveryEvent e)
		{
		   synchronized(s_discMgrLock)
		   {
			   for (ServiceRegistrar reg : e.getRegistrars())
				{
				   // Removing through values() drops one entry that maps to an equal registrar,
				   // whatever its host key.
				   s_registrars.values().remove(reg);
				}
		   }
		}

	};

}
