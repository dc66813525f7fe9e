package com.privotec.mobile.acs.core.error;

import android.util.Log;

/**
 * Error reporting of the game services; Trace prints diagnostic lines to the log.
 */
public class ErrorCode
{
	public static class Trace
	{
		/**
		 * Debug level: dropped wherever the log shows only info and above.
		 */
		public static void print(String message)
		{
			Log.d("Trace", message);
		}
	}
}
