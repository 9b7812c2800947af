/*
 * Plain holder for one download's lecture name, speaker name, id, in-progress flag and its row's
 * progress bar and save button.
 */
package quaritia.mnf.islamicstoriesvoice.util;

import android.widget.ImageView;
import android.widget.ProgressBar;

public class DownloadInfo {

    //Full lecture name
    public String download_name;

    public String Sheek_name;

    //Lecture id
    public int downlaod_id;

    public Boolean isDownloading;

    public ProgressBar progressBar;
    public ImageView btnSave;
}
