/*
 * Static boolean get and put helpers over a single private SharedPreferences file named "config".
 * The file is opened lazily from the first context passed in and then cached for the process.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPrefs
{
	private static SharedPreferences sharedPreferences = null;
	
	public static boolean getBoolean(Context context, String key, boolean defValue)
	{
		if (sharedPreferences == null)
		{
			sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		}

		return sharedPreferences.getBoolean(key, defValue);
	}
	
	public static void putBoolean(Context context, String key, boolean value)
	{
		if (sharedPreferences == null)
		{
			sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		
		// commit writes synchronously, and its success result is ignored.
		sharedPreferences.edit().putBoolean(key, value).commit();
	}	
}
