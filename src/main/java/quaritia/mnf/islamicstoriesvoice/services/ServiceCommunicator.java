/*
 * Callback through which a command id and a view are handed to an implementer.
 */
package quaritia.mnf.islamicstoriesvoice.services;

import android.view.View;

public interface ServiceCommunicator {

    public void doServiceCommand(int ServiceId, View viewX);

}
