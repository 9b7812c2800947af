/*
 * Builds the settings screen. It offers a switch for a saved-position preference, an import of old
 * settings when a legacy folder exists on external storage, a database update button with the
 * stored version, and a picker that moves the app's files to another storage volume on a worker
 * thread. Two Realm instances are opened in onCreate, used by the import button, and closed in
 * onDestroy. The activity field is set in onAttach and again in onCreateView, and every listener
 * here relies on it. MyApplication.generalLocation is shared state: the storage picker writes it,
 * and StoragesAdapter reads it to mark the current volume.
 */
package quaritia.mnf.islamicstoriesvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.realm.Realm;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import quaritia.mnf.islamicstoriesvoice.utiltes.CheckDataBaseUpdate;
import quaritia.mnf.islamicstoriesvoice.utiltes.DoWaiting;
import quaritia.mnf.islamicstoriesvoice.utiltes.StorageUtil;
import quaritia.mnf.islamicstoriesvoice.util.StorgesInfo;
import quaritia.mnf.islamicstoriesvoice.utiltes.Utilites;

public class SettingsFragment extends Fragment{


    /**
     * Host activity, used for dialogs, toasts, size formatting and posting back to the UI thread;
     * set in onAttach and refreshed in onCreateView.
     */
    private Activity activity;
    private static final String TAG = "SettingsFragment";
    /**
     * realmUser and realmApp come from the application's user and app configs; both stay open for
     * the fragment's lifetime and are passed together to the old-settings import.
     */
    private Realm realmUser,realmApp;
    public SettingsFragment() {
        // Required empty public constructor
    }



    /**
     * Takes no arguments, so nothing is put in a bundle; the fragment reads all its state from
     * shared preferences and MyApplication.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }
 @Override
    public void onResume() {
        super.onResume();
        // The tracker can be null, so the screen view is sent only when one exists; the screen
        // name is the package string plus ".MainActivity." plus this class's simple name.
        Tracker t = MyApplication.getInstance().getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        if(t!=null) {
            t.setScreenName(getString(R.string.app_package) + ".MainActivity." + this.getClass().getSimpleName());
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // The title comes from MainActivity's titleArray at a fixed index; any other host activity
        // keeps its current title.
        if(activity!=null && activity instanceof MainActivity)
            activity.setTitle(((MainActivity)activity).titleArray[8]);

    }
 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening both Realms here, before onCreateView, ensures they exist by the time the import
        // button can be pressed.
        realmUser = Realm.getInstance(MyApplication.getInstance().userConfig);
        realmApp = Realm.getInstance(MyApplication.getInstance().appConfig);
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reassigned here so the listeners below capture the activity the view is being created
        // for.
        activity = getActivity();
       View v = inflater.inflate(R.layout.fragment_settings, container, false);
        final EditText btnSaveFilesLocation = (EditText) v.findViewById(R.id.saveLocation);
        EditText dbversion = (EditText) v.findViewById(R.id.dbversion);
        final EditText importsettings = (EditText) v.findViewById(R.id.importsettings);
        final LinearLayout importsettingsLayout = (LinearLayout) v.findViewById(R.id.importsettingsLayout);
        Button upadte = (Button) v.findViewById(R.id.update_btn);
        Button importbtn = (Button) v.findViewById(R.id.import_btn);
        RadioGroup radioSaveCurrentTime = (RadioGroup) v.findViewById(R.id.saveLastTimeRadioGroup);

        // When the key is absent the default is true, so a fresh install shows the enable button
        // checked.
        if(MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsBoolean("saveCurrentPostion", true))
            radioSaveCurrentTime.check(R.id.enableRadio);
        else
            radioSaveCurrentTime.check(R.id.disableRadio);

        // The listener is attached only after the initial check() call, so restoring the saved
        // state does not write the preference back; only user changes reach the handler.
        radioSaveCurrentTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonID) {
                // Any button id other than the two known ones leaves the preference unchanged.
                if (radioButtonID == R.id.enableRadio) {
                   MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean("saveCurrentPostion", true);
                } else if (radioButtonID == R.id.disableRadio) {
                    MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean("saveCurrentPostion", false);
                }
            }
        });
        // The legacy folder sits under the primary external storage root; it decides whether the
        // import row is shown at all.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/islamicsoundcoruses/oldsettings/";
        File oldSettingsDir = new File(path);
        // Only when the folder exists is the import row made visible and filled with its path and
        // the click handler attached; otherwise the row is hidden and the button gets no listener.
        if(oldSettingsDir.exists()) {
            importsettingsLayout.setVisibility(View.VISIBLE);
            importsettings.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/islamicsoundcoruses/oldsettings/");

            importbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "showimportsettings" flag is set to true before the import runs, and the
                    // import receives both Realm instances opened in onCreate.
                    MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsBoolean("showimportsettings", true);
                    Utilites.importOldSettings(activity,realmUser,realmApp);
                }
            });
        }
        else
            importsettingsLayout.setVisibility(View.GONE);


        upadte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Creating a CheckDataBaseUpdate with the current activity is the whole action;
                // the instance is not kept.
                new CheckDataBaseUpdate(getActivity());
            }
        });
        // Shows the stored database version (default 2 when the int key is missing) followed by
        // the stored date string, each after its localized label.
        dbversion.setText(getString(R.string.dbversion)+": "+MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsInt("database_ver", 2)+" "+getString(R.string.date)+": "+MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("database_ver_date","07/07/2016"));

        TextView txtGDR =(TextView) v.findViewById(R.id.txtGDR);
        txtGDR.setVisibility(View.GONE);
        txtGDR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    URL url = new URL("http://www.islamicency.com/authors/");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
        // "generalLocationName" holds the label saved after a successful move; an empty value
        // means no move has happened yet.
        String savepath = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("generalLocationName","");

       // With no saved label the field shows the internal-memory label plus the formatted total
       // size of the primary external storage; otherwise it shows the saved label as written.
       btnSaveFilesLocation.setText(savepath.equals("")?getString(R.string.memory)+" "+StorageUtil.getFileSize(activity,Environment.getExternalStorageDirectory().getTotalSpace()):savepath);
        btnSaveFilesLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lollipop and later list volumes through getExternalMediaDirs, KitKat only gets
                // explanatory toasts and no dialog, and older versions use
                // StorageUtil.getExternalMounts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                 // Entries in this array can be null for volumes that are not available, which the
                 // loop below skips.
                 File[] listf = activity.getExternalMediaDirs();
                    List<StorgesInfo> items=new ArrayList<StorgesInfo>();
                    // The primary external storage is always item 0 and is added without an
                    // existence or write check; only the extra volumes are filtered.
                    StorgesInfo storgesInfo=new StorgesInfo();
                    storgesInfo.sname=getString(R.string.memory);
                    storgesInfo.spath=Environment.getExternalStorageDirectory().getAbsolutePath();
                    // Space is kept as the decimal string of a long byte count, so the
                    // Long.parseLong and Long.valueOf calls later read it back exactly.
                    storgesInfo.space=String.valueOf(Environment.getExternalStorageDirectory().getTotalSpace());
                    items.add(storgesInfo);
                    for(File f:listf){
                        // A volume is offered only if it is non-null, exists and is writable; for
                        // example, a removed SD card leaves just item 0 in the list.
                        if(f != null && f.exists() && f.canWrite()){
                            StorgesInfo storgesInfo1=new StorgesInfo();
                        storgesInfo1.sname=getString(R.string.memory2);
                        storgesInfo1.spath=f.getAbsolutePath();
                        storgesInfo1.space=String.valueOf(f.getTotalSpace());
                        items.add(storgesInfo1);
                    }}
                    final StoragesAdapter adapter = new StoragesAdapter(activity, R.layout.custom_storge_info_item,items);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.savelocation)).setAdapter(adapter,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty "generalLocation" means files still live under the primary
                            // storage root, so that root becomes the source of the move.
                            String oldLocation = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("generalLocation","");
                            if (oldLocation.equals(""))
                                oldLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
                            File oldfile = new File(oldLocation);
                            // If the current location is missing or read-only, nothing is copied;
                            // updatePath is called instead and the dialog closes.
                            if(oldfile.exists() && oldfile.canWrite()) {
                                File actualLocation = new File(adapter.getItem(which).spath);
                                if (actualLocation.exists() && actualLocation.canWrite()) {
                                    // The in-memory location is updated before the equality test,
                                    // so it holds the chosen path even when the user picks the
                                    // current one.
                                    MyApplication.getInstance().generalLocation = actualLocation.getAbsolutePath();
                                    // Example: with no saved location and item 0 chosen, both
                                    // sides are the primary root, so no thread starts and only the
                                    // same-location toast appears.
                                    if (!MyApplication.getInstance().generalLocation.equals(oldLocation)) {
                                        DoWaiting.showSimpleProgressDialog(activity,"",getString(R.string.movefiles),false);
                                        final String finalOldLocation = oldLocation;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The MyApplication.Location subfolder is copied
                                                // from the old root to the new root, then the old
                                                // copy is deleted; both run off the UI thread
                                                // because they touch every file.
                                                Utilites.copyDirectoryOneLocationToAnotherLocation(new File(finalOldLocation+ MyApplication.getInstance().Location), new File(MyApplication.getInstance().generalLocation + MyApplication.getInstance().Location));
                                                Utilites.deleteRecursive(new File(finalOldLocation+ MyApplication.getInstance().Location));
                                                // Both preferences are written only after the copy
                                                // and delete have returned, so the stored location
                                                // changes only once the files have been moved.
                                                MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("generalLocation", adapter.getItem(which).spath);
                                                // The label combines the volume name with its
                                                // formatted total size; for item 0 that is the
                                                // memory label followed by the size of the primary
                                                // storage.
                                                MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("generalLocationName", adapter.getItem(which).sname+" "+StorageUtil.getFileSize(activity,Long.parseLong(adapter.getItem(which).space)));
                                                // The view's text must be changed on the UI thread,
                                                // so the update is posted back through the activity.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        btnSaveFilesLocation.setText(adapter.getItem(which).sname+" "+StorageUtil.getFileSize(activity,Long.parseLong(adapter.getItem(which).space)));
                                                    }
                                                });
                                                DoWaiting.removeSimpleProgressDialog();
                                            }
                                        }).start();
                                    } else {
                                        Toast.makeText(activity, "لقد اخترت نفس المكان الحالي", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // Reached when the chosen volume no longer exists or is not
                                    // writable at the moment of selection, so no files are moved.
                                    Toast.makeText(activity, "لا يمكن نقل الملفات قم بتجريب نقل التطبيق الي الذاكرة الخارجية باستخدام مدير التطبيقات", Toast.LENGTH_LONG).show();
                                }
                                }
                            else
                                MyApplication.getInstance().updatePath();

                            }
                    });
                    builder.setCancelable(true).create().show();
                }
                else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
                    Toast.makeText(activity, "نظام اندرويد ٤٫٤ لايدعم الكتابة على الذاكرة الخارجية بسبب قيود من النظام نفسه", Toast.LENGTH_LONG).show();
                    Toast.makeText(activity, "يدعم نقل التطبيق ككل الي الذاكرة الخارجية", Toast.LENGTH_LONG).show();
                }
                else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // Each mount path returned by StorageUtil becomes a candidate volume, after
                    // the same primary-storage entry used in the Lollipop branch.
                    String[] paths = StorageUtil.getExternalMounts().toArray(new String[StorageUtil.getExternalMounts().size()]);
                    List<StorgesInfo> items=new ArrayList<StorgesInfo>();
                    StorgesInfo storgesInfo=new StorgesInfo();
                    storgesInfo.sname=getString(R.string.memory);
                    storgesInfo.spath=Environment.getExternalStorageDirectory().getAbsolutePath();
                    storgesInfo.space=String.valueOf(Environment.getExternalStorageDirectory().getTotalSpace());
                    items.add(storgesInfo);
                    for(String f:paths){
                        File file=new File(f);
                        // Mount points that do not exist or are read-only are dropped, as in the
                        // Lollipop branch.
                        if(file.exists() && file.canWrite()){
                            StorgesInfo storgesInfo1=new StorgesInfo();
                            storgesInfo1.sname=getString(R.string.memory2);
                            storgesInfo1.spath=file.getAbsolutePath();
                            storgesInfo1.space=String.valueOf(file.getTotalSpace());
                            items.add(storgesInfo1);
                        }}

                    final StoragesAdapter adapter = new StoragesAdapter(activity, R.layout.custom_storge_info_item,items);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.savelocation)).setAdapter(adapter,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String oldLocation = MyApplication.getInstance().getLocalSharedManager().GetValueFromSharedPrefsString("generalLocation","");
                            if(oldLocation.equals(""))
                                oldLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
                            File oldfile = new File(oldLocation);
                            // Same flow as the Lollipop dialog: check the current location, check
                            // the target, set generalLocation, then move on a worker thread or
                            // show a toast.
                            if(oldfile.exists() && oldfile.canWrite()) {
                                File item = new File(adapter.getItem(which).spath);
                                if (item.exists() && item.canWrite()) {
                                    // spath was built with getAbsolutePath, so storing it directly
                                    // matches the absolute path stored in the Lollipop branch.
                                    MyApplication.getInstance().generalLocation = adapter.getItem(which).spath;
                                    if (!MyApplication.getInstance().generalLocation.equals(oldLocation)) {
                                        DoWaiting.showSimpleProgressDialog(activity,"",getString(R.string.movefiles),false);
                                        final String finalOldLocation = oldLocation;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utilites.copyDirectoryOneLocationToAnotherLocation(new File(finalOldLocation + MyApplication.getInstance().Location), new File(MyApplication.getInstance().generalLocation + MyApplication.getInstance().Location));
                                                Utilites.deleteRecursive(new File(finalOldLocation + MyApplication.getInstance().Location));
                                                MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("generalLocation", adapter.getItem(which).spath);
                                                MyApplication.getInstance().getLocalSharedManager().SaveValueToSharedPrefsString("generalLocationName", adapter.getItem(which).sname+" "+StorageUtil.getFileSize(activity,Long.parseLong(adapter.getItem(which).space)));
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        btnSaveFilesLocation.setText(adapter.getItem(which).sname+" "+StorageUtil.getFileSize(activity,Long.parseLong(adapter.getItem(which).space)));
                                                    }
                                                });
                                                DoWaiting.removeSimpleProgressDialog();
                                            }
                                        }).start();
                                    } else {
                                        Toast.makeText(activity, "لقد اخترت نفس المكان الحالي", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(activity, "لا يمكن نقل الملفات قم بتجريب نقل التطبيق الي الذاكرة الخارجية باستخدام مدير التطبيقات", Toast.LENGTH_LONG).show();
                                }

                            }
                            else
                                MyApplication.getInstance().updatePath();


                        }
                    });
                    // The dialog can be dismissed without a choice, which leaves the location and
                    // preferences untouched.
                    builder.setCancelable(true).create().show();
                }
            }
        });
        return v;
    }
     @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        // Only an Activity context is kept; any other context leaves the field as it was.
        if(mContext instanceof Activity)
            activity = (Activity) mContext;
    }
     @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Lists the candidate volumes in the picker dialog, one row per StorgesInfo with its name,
     * formatted size and a radio button marking the current location.
     */
    public class StoragesAdapter extends ArrayAdapter<StorgesInfo >
    {
        Activity context;
        int layoutId;
        /**
         * The same list passed to the superclass, kept here so getView can read entries by
         * position.
         */
        private final List<StorgesInfo> items ;

        public StoragesAdapter(Activity context, int resource,List<StorgesInfo> objects) {
            super(context, resource,objects);
            this.context=context;
            this.items=objects;
            this.layoutId=resource;

        }

        /**
         * Each call inflates a new row without a parent and then fills it from the entry at that
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View row = inflater.inflate(layoutId, null);
            TextView txt = (TextView) row.findViewById(R.id.storgeInfotextview);
            // Parses the string written with String.valueOf(long); a non-numeric value would throw
            // NumberFormatException.
            long space=Long.valueOf(items.get(position).space);
            txt.setText(items.get(position).sname+" "+StorageUtil.getFileSize(activity,space));
            RadioButton radioButton = (RadioButton) row.findViewById(R.id.storgeInfoRadioButton);
            // The radio button is checked by exact string equality with generalLocation, so paths
            // that differ in any character, such as a trailing slash, are not marked.
            if (MyApplication.getInstance().generalLocation.equals(items.get(position).spath)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }



            return row;
        }
    }
     @Override
    public void onDestroy() {
        super.onDestroy();
        // Each Realm is closed only if it was opened and is still open, so a second call does no
        // harm.
        if (realmUser != null && !realmUser.isClosed())
            realmUser.close();
         if (realmApp != null && !realmApp.isClosed())
            realmApp.close();

     }
 }
