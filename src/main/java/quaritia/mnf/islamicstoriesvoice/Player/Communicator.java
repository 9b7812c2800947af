package quaritia.mnf.islamicstoriesvoice.Player;

import android.database.Cursor;
import android.view.View;

import java.util.ArrayList;

/**
 * Implemented by the activity hosting the tabs: the tabs and their row adapters talk to the
 * player and to each other through it.
 */
public interface Communicator {
	/** Plays list starting at position. */
	void StartPlayer(ArrayList<MediaItem> list, int position);

	/** Runs a UI command, such as refreshing the player or the current tab. */
	void doCommand(int com);

	/**
	 * A row button was tapped: com 1 favourite, 2 save, 3 share, 4 remove; fragid 1 lectures, 2
	 * groups, 3 downloaded. The view's tag and cursor tell which row.
	 */
	void doFavDownShare(View v, int com, int fragid, Cursor cursor);
}
