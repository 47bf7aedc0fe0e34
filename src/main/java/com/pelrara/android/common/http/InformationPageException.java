package com.pelrara.android.common.http;

import org.apache.http.HttpException;

/**
 * Marker {@link HttpException} with no fields or behaviour of its own, used to signal that an
 * information page was received.
 */
public class InformationPageException extends HttpException
{

}
