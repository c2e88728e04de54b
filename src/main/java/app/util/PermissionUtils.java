/*
 * Reports whether RECORD_AUDIO is granted: each granted permission is removed from a list of
 * required ones, and the result is true only when the list ends up empty.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PermissionUtils
{
	public static boolean hasAudioPermission(Activity activity)
	{
		// CopyOnWriteArrayList lets remove run during iteration, because its iterator walks a
		// snapshot and never throws ConcurrentModificationException.
		List<String> needPermissions = new CopyOnWriteArrayList<String>();
		needPermissions.add(Manifest.permission.RECORD_AUDIO);
		Iterator<String> iterator = needPermissions.iterator();
		while (iterator.hasNext())
		{
			String permission = iterator.next();
			if (androidx.core.content.ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED) 
			{
				  needPermissions.remove(permission);
			}
		}
		if (needPermissions.isEmpty()) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
