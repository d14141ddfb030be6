package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	public static final long TIMEOUT = 10l * 60l * 1000l;	// default delay is 10 minutes (in milliseconds)

	private long timeout = TIMEOUT;

	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();

	private List<IdHolder> recycleList = new ArrayList<IdHolder>();

	private Random random = null;

	public RandomIdGenerator()
	{
	}

	public RandomIdGenerator(int max)
	{
		this.maxId = max;
	}
	
	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());

		timeout = props.getPropertyLong(Base64.getChars("", 33 - 48), timeout);
		if (timeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.getChars("", 76 + 67));
	}

	/**
	 * Gets a new random unique id. This will not reuse the same number that has been
	 * recently released.
	 * 
	 * @return	a random id greater than zero
	 */
	public int getNextId()
	{
		int id = -1;

		do 
		{
			id = random.nextInt(maxId);
			if (id <= 0)
				continue;

			Integer idi = new Integer(id);

			if (timeout > 0)
			{
				synchronized(this)
				{
					// if the id is already in use continue looking for a new one
					if (usedIds.contains(idi) == true || recycledIds.containsKey(idi) == true)
						continue;

					usedIds.add(idi);
				}
			}
			else
			{
				synchronized(this)
				{
					// if the id is already in use continue looking for a new one
					if (usedIds.contains(idi) == true)
						continue;

					usedIds.add(idi);
				}
			}
			break;
		}
		while(true);

		return id;
	}

	
	/**
	 * Will try to get a given id otherwise it will fail.
	 * 
	 * @param id	ID to try to get
	 * @return		requested id, or -1 if it did not work
	 */
	public int tryToGetId(int id)
	{
		Integer idi = new Integer(id);
		synchronized(this)
		{
			if (usedIds.contains(idi) == false)
			{
				usedIds.add(idi);
				
				// remove from recycled pool if needed
				if (timeout > 0)
				{
					IdHolder holder = recycledIds.remove(idi);
					if (holder != null)
						recycleList.remove(holder);
				}
				return id;
			}
		}
		
		// else already in use
		return -1;
	}
	
	/**
	 * Releases the id when timeout = 0 the id is not placed in a recycled bin.
	 * 
	 * @param id	ID to release
	 */
	public void releaseId(int id)
	{
		Integer idi = new Integer(id);
		if (timeout > 0)
		{
			IdHolder holder = new IdHolder();
			holder.id = idi;
			holder.releaseTime = System.currentTimeMillis();

			synchronized (this)
			{
				this.recycledIds.put(idi, holder);
				this.recycleList.add(holder);
			}
		}

		synchronized (this)
		{
			this.usedIds.remove(idi);
		}
	}

	public int getRecycleSize()
	{
		synchronized (this)
		{
			return this.recycledIds.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized (this)
		{
			return this.recycleList.size();
		}
	}

	public void doIdle()
	{
		if (timeout > 0)
		{
			List<IdHolder> bufferList = new ArrayList<IdHolder>();

			synchronized (this)
			{
				bufferList.addAll(recycleList);
			}

			// assume sorted list
			long ctime = System.currentTimeMillis();
			Iterator<IdHolder> iter = bufferList.iterator();
			while (iter.hasNext())
			{
				IdHolder holder = iter.next();
				// if timeout is expired then remove from list
				if ((holder.releaseTime + timeout) < ctime)
				{
					synchronized (this)
					{
						this.recycledIds.remove(holder.id);
						this.recycleList.remove(holder);
					}
					continue;
				}
				// else we will keep waiting for the requested timeout
				break;
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return timeout;
	}

	public void setRandomIdGeneratorTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	class IdHolder
	{
		long releaseTime = -1;
		Integer id = null;
	}
}
