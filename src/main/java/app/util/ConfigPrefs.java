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
			sharedPreferences = context.getSharedPreferences("config", 0);
		}

		return sharedPreferences.getBoolean(key, defValue);
	}
	
	public static void putBoolean2(Context context, String key, boolean enabled)
	{
		if (sharedPreferences == null)
		{
			sharedPreferences = context.getSharedPreferences("config", 0);
		}
		
		sharedPreferences.edit().putBoolean(key, enabled).commit();
	}	
}
