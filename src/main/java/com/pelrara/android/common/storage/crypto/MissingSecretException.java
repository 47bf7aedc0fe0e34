/*
 * Unchecked exception that logs its own stack trace through AppLogger.trace as soon as either
 * constructor creates it, before it is thrown.
 */
package com.pelrara.android.common.storage.crypto;

import app.log.AppLogger;

/**
 * Thrown when the secret is missing.
 */
public class MissingSecretException extends RuntimeException
{
	public final void logException()
	{
		AppLogger.trace(this);
	}
	
	public MissingSecretException()
	{
		super();
		logException();
	}
	
	public MissingSecretException(String detailMessage)
	{
		super(detailMessage);
		logException();
	}
}
