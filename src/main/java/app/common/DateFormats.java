/*
 * Builds DateFormat objects from the device's date and time settings. A static table of per-locale
 * patterns overrides the medium date format. getDateTimeFormat joins the locale date pattern and
 * the time pattern through a string resource, and getShortDateFormat drops the year from the short
 * date pattern.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;

import com.pelrara.android.common.R;

import app.log.AppLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateFormats
{
	/**
	 * Keys are Locale.toString values such as "pl_PL"; a match replaces the system medium date
	 * format in getLocaleDateFormat.
	 */
	public static HashMap<String, String> localePatterns = new HashMap<String, String>(); 

	static
	{
		localePatterns.put("pl_PL", "dd.MM.yyyy");
	}
	
	public static DateFormat getDateTimeFormat(Context context)
	{
		DateFormat dateFormat = getLocaleDateFormat(context);
		DateFormat timeFormat = getTimeFormat(context);
		
		// Patterns come from SimpleDateFormat instances; other DateFormat types fall back to fixed
		// patterns, the time one following the 24-hour setting.
		String datePattern = (SimpleDateFormat.class.isAssignableFrom(dateFormat.getClass())) ? ((SimpleDateFormat)dateFormat).toPattern() : "MMM d, yyyy";
		String timePattern = (SimpleDateFormat.class.isAssignableFrom(timeFormat.getClass())) ? ((SimpleDateFormat)timeFormat).toPattern() : (android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a");
		// The resource string takes the date pattern and the time pattern as its two format
		// arguments.
		String dateTimeFormat = context.getString(R.string.dateFormat_dateTimeWithDayOfWeek, datePattern, timePattern);
		return new SimpleDateFormat(dateTimeFormat);
	}
	
	/**
	 * Removes the year from the short date pattern. A leading year drops up to four 'y' chars and
	 * the separator after them, e.g. "yyyy-MM-dd" becomes "MM-dd".
	 * Otherwise the pattern is cut before the char preceding the first 'y', e.g. "MM/dd/yyyy"
	 * becomes "MM/dd".
	 */
	public static DateFormat getShortDateFormat(Context context)
	{
		DateFormat dateFormat = getDateFormat(context);
		
		if(SimpleDateFormat.class.isAssignableFrom(dateFormat.getClass()))
		{
			String datePattern = ((SimpleDateFormat)dateFormat).toLocalizedPattern();
			int index = datePattern.indexOf('y');

			if(index == 0)
			{
				// Worked case: "yy/MM/dd" has 'y' at 0, the last 'y' in the first four chars is at
				// 1, leaving "/MM/dd", and stripping leading non-letters gives "MM/dd".
				index = datePattern.substring(0, 4).lastIndexOf('y');
				return new SimpleDateFormat(datePattern.substring(index + 1).replaceFirst("^[^A-Za-z']+", ""));
			}
			else if(index > 0)
			{
				return new SimpleDateFormat(datePattern.substring(0, --index));
			}
		}
		
		// Reached for a non-SimpleDateFormat or a pattern without 'y'; the full date format is
		// returned unchanged.
		AppLogger.severe("Unexpected short date format!!", new Object[0]);
		return dateFormat;
	}
	
	public static DateFormat getLocaleDateFormat(Context context)
	{
		Locale currentLocale = Locale.getDefault();
		String localeString = currentLocale.toString();
		
		if(localePatterns.containsKey(localeString))
		{
			return new SimpleDateFormat(localePatterns.get(localeString));
		}

		return android.text.format.DateFormat.getMediumDateFormat(context);
	}

	public static DateFormat getDateFormat(Context context)
	{
		return android.text.format.DateFormat.getDateFormat(context);
	}
	
	public static DateFormat getTimeFormat(Context context)
	{
		return android.text.format.DateFormat.getTimeFormat(context);
	}
}
