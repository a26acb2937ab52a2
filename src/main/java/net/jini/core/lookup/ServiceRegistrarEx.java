package net.jini.core.lookup;

import java.rmi.RemoteException;

import net.jini.core.lease.UnknownLeaseException;

/**
 * A <code>ServiceRegistrar</code> that can also cancel an event registration by its event ID.
 */
public interface ServiceRegistrarEx extends ServiceRegistrar
{
	/**
	 * Cancels the lease of the event registration with the given event ID at this registrar.
	 * 
	 * @param eventID the ID of the events of the registration
	 * @throws RemoteException if the registrar could not be reached
	 * @throws UnknownLeaseException if the registrar holds no registration with that event ID
	 */
	void cancelEventEx(long eventID) throws RemoteException, UnknownLeaseException;
}
