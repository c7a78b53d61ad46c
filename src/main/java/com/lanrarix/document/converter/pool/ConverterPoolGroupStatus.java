package com.lanrarix.document.converter.pool;

/**
 * A snapshot of one converter pool group: how many converters it holds, how many are online and how many are lent.
 */
public class ConverterPoolGroupStatus
{
	private final String groupName;
	private final int converterCount;
	private final int onlineCount;
	/**
	 * The number lent when the snapshot was taken.
	 */
	private final int inUseCount;

	public ConverterPoolGroupStatus(final String groupName, final int converterCount, final int onlineCount,
			final int inUseCount)
	{
		this.groupName = groupName;
		this.converterCount = converterCount;
		this.onlineCount = onlineCount;
		this.inUseCount = inUseCount;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public int getConverterCount()
	{
		return converterCount;
	}

	public int getOnlineCount()
	{
		return onlineCount;
	}

	public int getInUseCount()
	{
		return inUseCount;
	}

	@Override
	public String toString()
	{
		// E.g. "Group main: 3 converters, 2 online, 1 in use".
		return "Group " + groupName + ": " + converterCount + " converters, " + onlineCount + " online, " + inUseCount
				+ " in use";
	}
}
