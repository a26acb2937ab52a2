/*
 * Supplies the socket UDPEventReceiver reads events from: a subclass overrides createSocket, and
 * getDefault always returns the same shared instance. The test installs its own subclass through
 * UDPEventReceiver.setSocketFactory to inspect the socket.
 */
package net.jini.lookup;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Creates the datagram sockets <code>UDPEventReceiver</code> receives events on, in the manner of
 * <code>javax.net.SocketFactory</code>.
 */
public abstract class DatagramSocketFactory
{
	/**
	 * The factory returned by <code>getDefault()</code>.
	 */
	private static final DatagramSocketFactory s_default = new DatagramSocketFactory()
	{
		@Override
		public DatagramSocket createSocket() throws SocketException
		{
			// Binds to a system-chosen free port on the wildcard address, so each call gives a
			// socket on its own port.
			return new DatagramSocket();
		}
	};

	/**
	 * Returns the default factory, whose sockets are bound to any free port on all local addresses.
	 * 
	 * @return the default <code>DatagramSocketFactory</code>
	 */
	public static DatagramSocketFactory getDefault()
	{
		return s_default;
	}

	/**
	 * Creates a new datagram socket.
	 * 
	 * @return the new socket
	 * @throws SocketException if the socket could not be created
	 */
	public abstract DatagramSocket createSocket() throws SocketException;
}
