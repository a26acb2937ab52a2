/*
 * Culls repeated events by keeping the latest distinct ones in a bounded list, oldest first, and
 * scanning that list on each check. A repeat is not added again, so it keeps its old place and
 * ages out as if seen once. The list holds no lock, so a detector shared between threads needs
 * outside synchronization.
 */
package net.jini.lookup;

import java.util.LinkedList;

import net.jini.core.event.RemoteEvent;

/**
 * Remembers the most recent events received, so events received again can be culled.
 */
public class DupDetector
{
	/**
	 * How many of the most recent events are remembered.
	 */
	private final int m_capacity;

	/**
	 * The remembered events, oldest first.
	 */
	private final LinkedList<RemoteEvent> m_recentEvents = new LinkedList<RemoteEvent>();

	/**
	 * Creates a detector remembering the given number of events.
	 * 
	 * @param capacity how many of the most recent events are remembered
	 */
	public DupDetector(
		final int capacity)
	{
		m_capacity = capacity;
	}

	/**
	 * Tells whether an event equal in source, event ID and sequence number is among the remembered events;
	 * if not, remembers this one, forgetting the oldest beyond the capacity.
	 * 
	 * @param event the event received
	 * @return true if the event is a duplicate
	 */
	public boolean isDup(
		final RemoteEvent event)
	{
		for (RemoteEvent seen : m_recentEvents)
		{
			if (seen.getID() == event.getID()
				&& seen.getSequenceNumber() == event.getSequenceNumber()
				&& seen.getSource().equals(event.getSource()))
				return true;
		}
		m_recentEvents.addLast(event);
		// With capacity 2, after a, b and c arrive, a is dropped, so a seen again counts as new;
		// capacity 0 remembers nothing.
		if (m_recentEvents.size() > m_capacity)
			m_recentEvents.removeFirst();
		return false;
	}
}
