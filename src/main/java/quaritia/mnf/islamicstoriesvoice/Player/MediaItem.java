/*
 * Holds one lecture of a playlist built by the tabs and passed to Communicator.StartPlayer. Every
 * field has a setter, but only ID can be read back here, so all other values are written for
 * whatever consumes the list.
 */
package quaritia.mnf.islamicstoriesvoice.Player;

/**
 * One lecture of a playlist built by the tabs.
 */
public class MediaItem {
	private int ID;
	private String title;
	private String album;
	private String artist;
	private long duration;
	private String path;
	private long albumId;
	private String composer;

	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public void setComposer(String composer) {
		this.composer = composer;
	}
}
