/*
 * Builds toasts and info dialogs without showing them; the caller must call show().
 */
package common.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/** Short messages: a toast, or a dialog with the message and an OK button. */
public class DialogHelper {

	public static Toast makeText(Context context, CharSequence text) {
		return makeText(context, text, Toast.LENGTH_SHORT);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		// The duration goes straight to Toast, so it is Toast.LENGTH_SHORT or LENGTH_LONG.
		return Toast.makeText(context, text, duration);
	}

	public static AlertDialog makeInfo(Context context, CharSequence message) {
		return new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
