/*
 * Application subclass whose onCreate performs no initialization.
 */
package com.ibm.android.sametime.av;

public class Application extends android.app.Application
{

	@Override
	public void onCreate()
	{
	}
}
