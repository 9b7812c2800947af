package quaritia.mnf.islamicstoriesvoice.Player;

import android.content.Context;
import android.widget.Toast;

public class MessageM {
	/** Shows message as a short toast. */
	public static void message(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
