/*
 * Lists the phone's music from MediaStore and assigns the tapped track to a smart-button press
 * (the "pressType" extra). The track's media id is saved as the press's "local" audio, which
 * HomeCenter.playLocalMusicId plays when the button is pressed. The check mark follows the saved
 * id, and the screen stays open, as on the other audio pickers.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.fragment.ActionButtonFragment.PressType;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicActivity extends Activity {
    private PressType pressType;
    private ListAdapter listAdapter;

    /**
     * Media ids and artists of the tracks, at the same positions as the titles in the adapter.
     */
    private final ArrayList<String> ids = new ArrayList<String>();
    private final ArrayList<String> artists = new ArrayList<String>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_music);

        pressType = (PressType) getIntent().getSerializableExtra("pressType");

        findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<Object> titles = new ArrayList<Object>();
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(Long.toString(cursor.getLong(0)));
                titles.add(cursor.getString(1));
                artists.add(cursor.getString(2));
            }
            cursor.close();
        }

        listAdapter = new ListAdapter(this, titles);
        ListView listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                zDev().setActionButtonAudio("local", ids.get(i), pressType);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    private ZenergyDevice zDev() {
        return IBluetoothManager.sharedInstance.getZenergyDevice();
    }

    /**
     * The base ArrayAdapter puts each title in textViewTitle; getView adds the artist and the check
     * mark for the saved track.
     */
    class ListAdapter extends ArrayAdapter<Object> {
        ListAdapter(Context context, List<Object> titles) {
            super(context, R.layout.list_item, R.id.textViewTitle, titles.toArray());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(R.id.textViewDescription)).setText(artists.get(position));
            ImageView check = (ImageView) view.findViewById(R.id.imageViewRight);
            if (ids.get(position).equals(zDev().getActionButtonAudioIdentifier(pressType)))
                check.setImageResource(R.drawable.check);
            else
                check.setImageBitmap(null);
            return view;
        }
    }
}
