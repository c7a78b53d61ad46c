package com.lanrarix.document.converter.pool;

import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * A named set of converter instances. Idle online instances are lent one borrower at a time; the pool's repairer and
 * keep-alive work only on idle instances, which they take out of the idle list while they work.
 */
public class ConverterPoolGroup
{
	private static final Logger logger = LogManager.getLogger(ConverterPoolGroup.class);

	private final String groupName;
	private final String description;

	/**
	 * Every member is in instances. At any time it is in at most one of idle, lent or a list taken
	 * out by the repairer or keep-alive.
	 */
	private final ArrayList instances = new ArrayList();
	private final LinkedList idle = new LinkedList();
	private final Set lent = new HashSet();

	private boolean shutdown = false;

	public ConverterPoolGroup(final String groupName, final String description)
	{
		this.groupName = groupName;
		this.description = description;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public synchronized void addInstance(final ConverterInstance instance)
	{
		instances.add(instance);
		idle.add(instance);
		// Wakes borrowers waiting in getConverterFromPool.
		notifyAll();
	}

	/**
	 * Lends an online converter, waiting until one is free.
	 * 
	 * @throws NoConvertersRunningException if the group holds no converters at all
	 * @throws ConverterPoolException if the group is shut down, or the wait is interrupted
	 */
	public synchronized DocumentFormatConverter getConverterFromPool() throws ConverterPoolException,
			NoConvertersRunningException
	{
		// With no members there is nothing to wait for, so this fails at once instead of blocking.
		if (instances.isEmpty())
		{
			throw new NoConvertersRunningException("Converter group " + groupName + " holds no converters");
		}
		while (true)
		{
			// Rechecked after every wake, because shutdown notifies all waiters.
			if (shutdown)
			{
				throw new ConverterPoolException("Converter group " + groupName + " is shut down");
			}
			for (final Iterator iter = idle.iterator(); iter.hasNext();)
			{
				final ConverterInstance instance = (ConverterInstance) iter.next();
				// Offline idle instances stay in the list, where the repairer finds them.
				if (instance.isOnline())
				{
					iter.remove();
					lent.add(instance);
					return instance;
				}
			}
			try
			{
				wait();
			}
			catch (final InterruptedException e)
			{
				// Restores the interrupt flag that wait() cleared, for callers further up.
				Thread.currentThread().interrupt();
				throw new ConverterPoolException("Interrupted waiting for a converter of group " + groupName, e);
			}
		}
	}

	/**
	 * Takes back a lent converter.
	 * 
	 * @param waitForSlot when true and the converter came back offline, it is restarted before this returns; when
	 *        false that is left to the pool's repairer
	 */
	public void returnConverterToPool(final DocumentFormatConverter converter, final boolean waitForSlot)
	{
		final ConverterInstance instance = (ConverterInstance) converter;
		synchronized (this)
		{
			if (!lent.contains(instance))
			{
				logger.warn("Converter returned to group " + groupName + " was not lent by it.  Ignored");
				return;
			}
		}
		// The repair runs outside the lock, since a restart can be slow. The instance stays in
		// lent meanwhile, so neither the repairer nor the keep-alive can take it.
		if (waitForSlot && !instance.isOnline() && !isShutdown())
		{
			instance.repair();
		}
		synchronized (this)
		{
			lent.remove(instance);
			// A converter returned during or after shutdown, perhaps just restarted by the repair,
			// is stopped instead of kept idle.
			if (shutdown)
			{
				instance.shutdown();
			}
			else
			{
				idle.add(instance);
				notifyAll();
			}
		}
	}

	public synchronized boolean hasOnlineConverters()
	{
		return getOnlineConverterCount() > 0;
	}

	public synchronized int getOnlineConverterCount()
	{
		int online = 0;
		for (final Iterator iter = instances.iterator(); iter.hasNext();)
		{
			if (((ConverterInstance) iter.next()).isOnline())
			{
				online++;
			}
		}
		return online;
	}

	public synchronized ConverterPoolGroupStatus getGroupStatus()
	{
		// The in-use count is the number lent, whether or not those instances are online.
		return new ConverterPoolGroupStatus(groupName, instances.size(), getOnlineConverterCount(), lent.size());
	}

	/**
	 * Restarts the idle instances that are offline.
	 */
	public void repairBrokenInstances()
	{
		// Taken out of the idle list so no borrower gets an instance during its repair. The
		// repairs run outside the lock.
		final ArrayList broken = takeIdle(false);
		for (final Iterator iter = broken.iterator(); iter.hasNext();)
		{
			final ConverterInstance instance = (ConverterInstance) iter.next();
			logger.info("Repairing converter in group " + groupName);
			instance.repair();
		}
		// Repaired or not, they go back to idle. Those still offline wait for the next pass.
		putBackIdle(broken);
	}

	/**
	 * Checks that the idle remote instances still answer; those that do not go offline for the repairer.
	 */
	public void kickTheTyres()
	{
		final ArrayList remotes = takeIdle(true);
		for (final Iterator iter = remotes.iterator(); iter.hasNext();)
		{
			((ConverterInstance) iter.next()).kickTheTyres();
		}
		putBackIdle(remotes);
	}

	/**
	 * Takes out of the idle list the offline instances, or with onlineRemotes the online remote ones.
	 */
	private synchronized ArrayList takeIdle(final boolean onlineRemotes)
	{
		final ArrayList taken = new ArrayList();
		if (shutdown)
		{
			return taken;
		}
		for (final Iterator iter = idle.iterator(); iter.hasNext();)
		{
			final ConverterInstance instance = (ConverterInstance) iter.next();
			// Local instances have nothing to kick, so keep-alive takes only online remotes.
			if (onlineRemotes ? instance.isOnline() && instance.isRemote() : !instance.isOnline())
			{
				iter.remove();
				taken.add(instance);
			}
		}
		return taken;
	}

	private synchronized void putBackIdle(final ArrayList taken)
	{
		// The group shut down while these were out, and a repair may have restarted them, so they
		// are stopped instead of put back.
		if (shutdown)
		{
			for (final Iterator iter = taken.iterator(); iter.hasNext();)
			{
				((ConverterInstance) iter.next()).shutdown();
			}
		}
		else
		{
			idle.addAll(taken);
			notifyAll();
		}
	}

	private synchronized boolean isShutdown()
	{
		return shutdown;
	}

	/**
	 * Shuts down every instance; borrowers still waiting get a ConverterPoolException. A second call does nothing.
	 */
	public void shutdown()
	{
		final ArrayList toStop;
		synchronized (this)
		{
			if (shutdown)
			{
				return;
			}
			shutdown = true;
			// Copied so the instances are stopped outside the lock, where each shutdown may block.
			toStop = new ArrayList(instances);
			notifyAll();
		}
		logger.info("Shutting down converter group " + groupName + (description == null ? "" : " (" + description + ")"));
		for (final Iterator iter = toStop.iterator(); iter.hasNext();)
		{
			((ConverterInstance) iter.next()).shutdown();
		}
	}
}
