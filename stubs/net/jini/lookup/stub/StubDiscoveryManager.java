/*
 * Does no network discovery: it reports only the registrars given to its constructor, and a
 * discarded one is gone for good, whereas a real discovery manager keeps discovering and can find
 * a discarded lookup service again.
 */
package net.jini.lookup.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;

/**
 * Stand-in for a discovery manager, which finds lookup services only through the discovery protocol of running ones:
 * it is made with the registrars it has discovered, and tells its listeners of them.
 */
public class StubDiscoveryManager implements DiscoveryManagement
{
	/**
	 * The registrars discovered and not discarded.
	 */
	private final List<ServiceRegistrar> m_registrars;

	/**
	 * The listeners told of discoveries and discards.
	 */
	private final List<DiscoveryListener> m_listeners = new ArrayList<DiscoveryListener>();

	/**
	 * Creates a discovery manager that has discovered the given registrars.
	 * 
	 * @param registrars the registrars discovered
	 */
	public StubDiscoveryManager(
		final ServiceRegistrar... registrars)
	{
		m_registrars = new ArrayList<ServiceRegistrar>(Arrays.asList(registrars));
	}

	/**
	 * Adds the listener and tells it at once of the registrars discovered.
	 */
	@Override
	public synchronized void addDiscoveryListener(DiscoveryListener listener)
	{
		m_listeners.add(listener);
		listener.discovered(new DiscoveryEvent(this, getRegistrars()));
	}

	/**
	 * Removes the listener.
	 */
	@Override
	public synchronized void removeDiscoveryListener(DiscoveryListener listener)
	{
		m_listeners.remove(listener);
	}

	/**
	 * @return the registrars discovered and not discarded
	 */
	@Override
	public synchronized ServiceRegistrar[] getRegistrars()
	{
		return m_registrars.toArray(new ServiceRegistrar[m_registrars.size()]);
	}

	/**
	 * Drops the registrar and tells the listeners it is discarded.
	 */
	@Override
	public synchronized void discard(ServiceRegistrar registrar)
	{
		if (m_registrars.remove(registrar))
		{
			for (DiscoveryListener listener : m_listeners)
				listener.discarded(new DiscoveryEvent(this, new ServiceRegistrar[] {registrar}));
		}
	}

	/**
	 * Forgets all registrars and listeners.
	 */
	@Override
	public synchronized void terminate()
	{
		m_registrars.clear();
		m_listeners.clear();
	}
}
