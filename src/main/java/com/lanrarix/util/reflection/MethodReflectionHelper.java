package com.lanrarix.util.reflection;

import java.lang.reflect.Method;

/**
 * Finds methods by name without throwing when they are absent.
 */
public class MethodReflectionHelper
{
	/**
	 * The public method of that name taking no arguments, or null if the class has none.
	 */
	public Method getMethod(String methodName, Class clazz)
	{
		try
		{
			// Also finds inherited public methods. A non-public method counts as absent.
			return clazz.getMethod(methodName);
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}
}
