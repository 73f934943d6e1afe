package oblaria.api;

import oblaria.internal.utils.SystemControl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract class for creating subscribers list for callbacks.
 * <Subscriber> is a type of listener parameter.
 */
public abstract class Subscription<Subscriber> {

	static {
        SystemControl.ensureInitialized();
	}
	
	/**
	 * @hide
	 */
	protected List<Subscriber> listeners = new CopyOnWriteArrayList<Subscriber>();
	
	/**
	 * Adds an object to subscribers list.
	 * 
	 * @param listener Object that have to receive recognition callbacks.
	 */
	public void subscribe(Subscriber listener) 
	{
		if (listeners == null || listener == null)
			return;
	
		synchronized(listeners)
		{
			// Checking and adding under the lock keeps the list free of duplicates, as judged by
			// equals.
			if (listeners.indexOf(listener) == -1)
				listeners.add(listener);
		}
	}
	
	/**
	 * Removes an object from subscribers list.
	 * 
	 * @param listener Object to be unsubscribed.
	 */
	public void unsubscribe(Subscriber listener) 
	{
		if (listeners == null || listener == null)
			return;
		
		synchronized(listeners)
		{
			// Iterating a snapshot of a copy-on-write list while removing is allowed. Every
			// element equal to the listener is removed.
			for(Subscriber listen : listeners)
			{
				if(listen.equals(listener))
				{
					listeners.remove(listen);
				}
			}
		}
	}
	
	/**
	 * @return True if there are any subscribers, false - otherwise.
	 */
	public boolean hasSubscribers() 
	{
		return (listeners != null && listeners.size() != 0);
	}
	
	
	/**
	 * @return The number of subscribed objects.
	 */
	public int getSubscribersCount() 
	{
		return listeners.size();
	}
	
	/**
	 * @return The list of subscribed objects.
	 */
	public List<Subscriber> getSubscribers() 
	{
		// Returns the live backing list rather than a copy. Changes made through it affect the
		// subscriptions.
		return listeners;
	}
	
	/**
	 * Returns an object with specified position in subscribers list.
	 * 
	 * @param position Position in subscribers list.
	 * @return Object with specified position in subscribers list.
	 */
	public Subscriber getSubscriber(int position) 
	{
		// A position at or past the end yields null. A negative position is not guarded.
		return listeners.size() > position ? listeners.get(position) : null;
	}

};
