/*
 * Holds event registrations only as event IDs counted up from 1, and sends no events.
 */
package net.jini.lookup.stub;

import java.rmi.MarshalledObject;
import java.util.HashSet;
import java.util.Set;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrarEx;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.core.lookup.ServiceTemplate;

/**
 * Stand-in for a lookup service implementing <code>ServiceRegistrarEx</code>, which can't be had here: it holds
 * event registrations in memory.  Only the members this project calls work; the others throw
 * <code>UnsupportedOperationException</code>.
 */
public class StubLookupService implements ServiceRegistrarEx
{
	/**
	 * The host this lookup service sits at.
	 */
	private final String m_host;

	/**
	 * The ID of this lookup service.
	 */
	private final ServiceID m_serviceID;

	/**
	 * The event IDs of the event registrations held.
	 */
	private final Set<Long> m_eventIDs = new HashSet<Long>();

	/**
	 * The event ID of the next event registration.
	 */
	private long m_nextEventID = 1;

	/**
	 * Creates a lookup service at the given host.
	 * 
	 * @param host the host it sits at
	 * @param serviceID its ID
	 */
	public StubLookupService(
		final String host,
		final ServiceID serviceID)
	{
		m_host = host;
		m_serviceID = serviceID;
	}

	/**
	 * Makes an event registration with a new event ID.
	 * 
	 * @return the registration
	 */
	@Override
	public synchronized EventRegistration notify(ServiceTemplate tmpl, int transitions, RemoteEventListener listener,
		MarshalledObject handback, long leaseDuration)
	{
		// Ignores every argument and returns a null lease with sequence number 0, whereas a real
		// registrar grants a lease and sends matching events to the listener.
		long eventID = m_nextEventID++;
		m_eventIDs.add(eventID);
		return new EventRegistration(eventID, this, null, 0);
	}

	/**
	 * Drops the event registration with the given event ID.
	 * 
	 * @throws UnknownLeaseException if no registration with that event ID is held
	 */
	@Override
	public synchronized void cancelEventEx(long eventID) throws UnknownLeaseException
	{
		if (!m_eventIDs.remove(eventID))
			throw new UnknownLeaseException("No event registration with event ID " + eventID);
	}

	/**
	 * @return a locator for this lookup service's host, at the default discovery port
	 */
	@Override
	public LookupLocator getLocator()
	{
		// A fixed port of 4160 whatever the host, where a real registrar gives the port it listens
		// on.
		return new LookupLocator(m_host, 4160);
	}

	/**
	 * @return the ID this lookup service was made with
	 */
	@Override
	public ServiceID getServiceID()
	{
		return m_serviceID;
	}

	/** Not called here. */
	@Override
	public ServiceRegistration register(ServiceItem item, long leaseDuration)
	{
		throw new UnsupportedOperationException();
	}

	/** Not called here. */
	@Override
	public Object lookup(ServiceTemplate tmpl)
	{
		throw new UnsupportedOperationException();
	}

	/** Not called here. */
	@Override
	public ServiceMatches lookup(ServiceTemplate tmpl, int maxMatches)
	{
		throw new UnsupportedOperationException();
	}

	/** Not called here. */
	@Override
	public Class[] getEntryClasses(ServiceTemplate tmpl)
	{
		throw new UnsupportedOperationException();
	}

	/** Not called here. */
	@Override
	public Object[] getFieldValues(ServiceTemplate tmpl, int setIndex, String field)
	{
		throw new UnsupportedOperationException();
	}

	/** Not called here. */
	@Override
	public Class[] getServiceTypes(ServiceTemplate tmpl, String prefix)
	{
		throw new UnsupportedOperationException();
	}

	/** Not called here. */
	@Override
	public String[] getGroups()
	{
		throw new UnsupportedOperationException();
	}
}
