/*
 * Feeds a Spinner from Realm group results. The ArrayAdapter builds its stock rows, and both the
 * closed view and the drop-down rows get the group name as their text in place of the object's
 * toString.
 */
package quaritia.mnf.islamicstoriesvoice.lecturers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.realm.RealmResults;

import quaritia.mnf.islamicstoriesvoice.realm.GroupInfoRealm;

/**
 * Spinner adapter over the playlist groups, showing their names.
 */
public class FavSpinAdapter extends ArrayAdapter<GroupInfoRealm> {

    public FavSpinAdapter(Context context, int resource, RealmResults<GroupInfoRealm> groups) {
        super(context, resource, groups);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs a layout resource whose root is a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getGroupName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getGroupName());
        return view;
    }
}
