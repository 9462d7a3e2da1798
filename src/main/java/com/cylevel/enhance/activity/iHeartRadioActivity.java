/*
 * Lets the user search iHeart for stations and artists and assign one to a smart-button press.
 * Typing is debounced by a Timer into performSearch, which posts a search and stores the station
 * list, artist list and best match in fields. reloadList then builds one flat row list that the
 * adapter and the click handler both index the same way: row 0 is the top result, then all
 * stations, then all artists. bestMatchTitle sets bestMatchPosition as a side effect, and row 0
 * redirects to that row. A click saves the choice on the shared device and redraws rows so the
 * check mark moves.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.api.JSON;
import com.cylevel.enhance.fragment.ActionButtonFragment.PressType;
import com.cylevel.enhance.holder.AudioType;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.utils.CircleTransform;
import com.cylevel.enhance.utils.RoundedCornersTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * iHeart Radio tuner.
 */
public class iHeartRadioActivity extends Activity {
    private EditText editTextSearch;
    private ListView listView;
    private ListAdapter listAdapter;

    /**
     * A new timer is created after every edit, so only the search scheduled by the most recent
     * edit survives.
     */
    private Timer searchTimer;

    /**
     * The button press this screen configures. It is read from the launching intent and passed
     * with every read and write of the device's action-button audio.
     */
    private PressType pressType;

    /**
     * Latest search results. They stay null until the first successful search, and the list gets
     * an adapter only after that, which is what lets the click handler and adapter read them.
     */
    private JSON searchStations;
    private JSON searchArtists;
    private JSON bestMatch;
    /**
     * The row that row 0 stands for. bestMatchTitle sets it, and it defaults to 1, the first
     * station row.
     */
    private int bestMatchPosition;

    private ProgressBar progressBar;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iheart_radio);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        pressType = (PressType) this.getIntent().getSerializableExtra("pressType");

        findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editTextSearch = (EditText)findViewById(R.id.editTextSearch);
        editTextSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Focusing the search field switches to the results layout. Later focus changes repeat the
        // same view changes.
        editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                switchUI();

            }
        });
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: cancelling the previous timer drops its pending search. Typing "rock"
                // quickly fires one search a second after the "k", not four.
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() { @Override public void run() { performSearch(); } }, 1000);
            }
        });

        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // Row 0 resolves to the row the best match occupies, so picking the top result
                // saves the same item as picking its own row.
                int index = i;
                int stations = searchStations.length();
                if (index == 0) {
                    index = bestMatchPosition;
                }
                // Uses the same mapping as getView. With 3 stations, rows 1–3 are stations at
                // index row−1, and row 4 is the first artist at 4−(3+1)=0.
                if (index < stations + 1) { // station
                    JSON station = new JSON(searchStations.get(index - 1));
                    // Saves the station's numeric id as a string with audio kind 3. The artist
                    // branch uses 1.
                    zDev().setActionButtonAudio("iheart", 3, Integer.toString(station.getInt("id")), pressType);
                } else { // artist
                    JSON artist = new JSON(searchArtists.get(index - (stations + 1)));
                    zDev().setActionButtonAudio("iheart", 1, Integer.toString(artist.getInt("id")), pressType);
                }
                // Redraws the rows so the check mark follows the newly saved choice.
                listAdapter.notifyDataSetChanged();
            }
        });

        // When this press already plays iHeartRadio, the results layout is shown at once instead
        // of waiting for the search field to gain focus.
        String tuner = zDev().getActionButtonAudio(pressType);
        if (tuner.equalsIgnoreCase("iHeartRadio")) {
            switchUI();
        }
    }

    private ZenergyDevice zDev() {
        return IBluetoothManager.sharedInstance.getZenergyDevice();
    }

    /**
     * Switches from the landing look to the search-results look. It only changes views and keeps
     * no state of its own, so calling it again repeats the same changes.
     */
    private void switchUI() {
        // make UI visible
        findViewById(R.id.imageViewBg).setVisibility(View.GONE);
        findViewById(R.id.textView3).setVisibility(View.GONE);

        listView.setVisibility(View.VISIBLE);

        findViewById(R.id.relativeLayoutMain).setBackgroundColor(Color.RED);

        // move search field to top of main rel layout
        View searchBar = findViewById(R.id.linearLayout1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchBar.getLayoutParams();
        // Anchors the search bar under the logo. An ABOVE anchor of 0 removes the bar's previous
        // bottom anchor, so the two rules don't conflict.
        params.addRule(RelativeLayout.BELOW, R.id.imageViewLogo);
        params.addRule(RelativeLayout.ABOVE, 0);
        searchBar.setLayoutParams(params);

        // clear button
        ImageButton buttonClear = (ImageButton)findViewById(R.id.imageButtonClear);
        buttonClear.setVisibility(View.VISIBLE);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers afterTextChanged, but performSearch ignores an empty
                // query, so the old results stay on screen.
                editTextSearch.setText("");
            }
        });

        // help relative layouts to front
        findViewById(R.id.linearLayout2).bringToFront();
        findViewById(R.id.relativeLayoutTip1).bringToFront();
        findViewById(R.id.relativeLayoutTip2).bringToFront();

        // change color of help relative layouts
        findViewById(R.id.view1).setBackgroundColor(Color.GRAY);
        findViewById(R.id.view2).setBackgroundColor(Color.GRAY);
        ImageView tipIcon = (ImageView) findViewById(R.id.imageView2);
        tipIcon.setImageResource(R.drawable.quick_tip_icon);
        TextView tipTitle = (TextView) findViewById(R.id.textView6);
        tipTitle.setTextColor(Color.GRAY);
        TextView tipText = (TextView) findViewById(R.id.textView1);
        tipText.setTextColor(Color.GRAY);
        TextView liveStationsTitle = (TextView) findViewById(R.id.textView5);
        liveStationsTitle.setTextColor(Color.GRAY);
        TextView liveStationText = (TextView) findViewById(R.id.textView2);
        liveStationText.setTextColor(Color.GRAY);
        TextView artistStationText = (TextView) findViewById(R.id.textView4);
        artistStationText.setTextColor(Color.GRAY);
    }

    /**
     * Runs on the Timer thread. An empty or whitespace-only query does nothing. While a search is
     * running, shown by the visible progress bar, the call reschedules itself a second later on
     * the same timer instead of starting a second request.
     */
    private void performSearch() {
        final String txt = editTextSearch.getText().toString().trim();
        if (txt.length() == 0) {
            return;
        }
        if (progressBar.getVisibility() == View.VISIBLE) { // busy
            searchTimer.schedule(new TimerTask() { @Override public void run() { performSearch(); } }, 1000);
            return;
        }
        // The progress bar and the request start on the UI thread. The completion handler hides
        // the bar again on both success and error, which releases the busy check above.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                HomeCenter.iheartManager.search(txt, new CompletionHandler() {
                    @Override
                    public void handle(Object o) {
                        JSON response = new JSON(o);
                        // On error the previous result fields are kept, so the list still shows
                        // the last successful search.
                        if (response.error() != null) {
                            HomeCenter.alert(iHeartRadioActivity.this, "iHeart Cloud is unreachable at this moment. Please try again later. If the problem persists please contact customer support.");
                        } else {
                            // bestMatch sits at the top level of the response, beside results
                            // rather than inside it.
                            JSON json = response.getJSON("results");
                            searchStations = json.getJSON("stations");
                            searchArtists = json.getJSON("artists");
                            bestMatch = response.getJSON("bestMatch");
                            reloadList();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Builds rows in the order the adapter and click handler assume: the best-match title, every
     * station name, then every artist name. A new adapter is made each time because its view-type
     * count depends on the row count.
     */
    private void reloadList() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Object> list = new ArrayList<>();
                // Must run first, because bestMatchTitle sets the bestMatchPosition that getView
                // and the click handler read for row 0.
                list.add(bestMatchTitle());
                for (int i=0; i<searchStations.length(); i++) {
                    JSON station = new JSON(searchStations.get(i));
                    list.add(station.getString("name"));
                }
                for (int i=0; i<searchArtists.length(); i++) {
                    JSON artist = new JSON(searchArtists.get(i));
                    list.add(artist.getString("name"));
                }
                // The top-result row alone stands for nothing: a search with no stations and no
                // artists leaves the list blank.
                if (list.size() > 1) {
                    listAdapter = new ListAdapter(iHeartRadioActivity.this, list);
                    listView.setAdapter(listAdapter);
                    listView.bringToFront();
                } else {
                    listView.setAdapter(null);
                }
            }
        });
    }

    /**
     * Finds the best match in the current results by format and id, returns its name and sets
     * bestMatchPosition to its row. Example: with 3 stations and a best-match artist at artist
     * index 1, the row is 1+3+1=5. If there is no best match, an id of 0 or less, another format
     * or no matching id, the title is empty and the position stays 1. Row 0 then shows the first
     * station, or the first artist when there are no stations. The loops don't stop at the first
     * hit, so a repeated id resolves to its last occurrence.
     */
    private String bestMatchTitle() {
        String result = "";
        bestMatchPosition = 1;
        if (bestMatch != null) {
            int id = bestMatch.getInt("id");
            if (id > 0) {
                String format = bestMatch.getString("format");
                if (format.equalsIgnoreCase("STATION")) {
                    for (int i = 0; i < searchStations.length(); i++) {
                        JSON station = new JSON(searchStations.get(i));
                        if (station.getInt("id") == id) {
                            bestMatchPosition = 1 + i;
                            result = station.getString("name");
                        }
                    }
                } else if (format.equalsIgnoreCase("ARTIST")) {
                    for (int i = 0; i < searchArtists.length(); i++) {
                        JSON artist = new JSON(searchArtists.get(i));
                        if (artist.getInt("id") == id) {
                            bestMatchPosition = 1 + searchStations.length() + i;
                            result = artist.getString("name");
                        }
                }
            }
        }
        }
        return result;
    }

    /**
     * Row adapter over the flat name list. ArrayAdapter puts each name in textViewTitle, and
     * getView adds the header, description, artwork and check mark from the stored JSON.
     */
    class ListAdapter extends ArrayAdapter<Object> {
        ListAdapter(Context context, List<Object> objects) {
            super(context, R.layout.list_item, R.id.textViewTitle, objects.toArray());
        }

        /**
         * Gives each row its own view type, so the list only recycles a view back into the same
         * position. This matters because headers are only ever made visible and artist rows hide
         * the description, and neither is reset for another row.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            RelativeLayout relativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.relativeLayoutHeader);
            TextView textViewHeader = (TextView) view.findViewById(R.id.textViewHeader);
            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            ImageView imageViewLeft = (ImageView) view.findViewById(R.id.imageViewLeft);
            ImageView imageViewRight = (ImageView) view.findViewById(R.id.imageViewRight);
            TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);

            // Tints the check mark opaque red.
            imageViewRight.setColorFilter(Color.RED);

            // Stays 0 when the saved identifier is not a number, so no row shows a check unless an
            // item's id is 0.
            int savedAudioIdentifier = 0;
            try {
                savedAudioIdentifier = Integer.parseInt(zDev().getActionButtonAudioIdentifier(pressType));
            } catch (Exception e) {
                e.printStackTrace();
            }
            AudioType savedAudioType = zDev().getActionButtonAudioType(pressType);

            textViewTitle.setTextColor(Color.DKGRAY);
            imageViewLeft.setImageResource(R.drawable.default_album_art);

            boolean topResults = false;
            // Row 0 shows the TOP RESULT header and then draws the item at bestMatchPosition,
            // repeating that row's content.
            if (position == 0) {
                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("TOP RESULT");
                topResults = true;
                position = bestMatchPosition;
            }
            int stations = searchStations.length();
            if (position < stations + 1) { // station
                int adjPos = position - 1;
                // Section headers go on the first station row and the first artist row, but not on
                // row 0 even when the top result is one of them.
                if (adjPos == 0 && !topResults) {
                    relativeLayoutHeader.setVisibility(View.VISIBLE);
                    textViewHeader.setText("LIVE STATIONS");
                }
                JSON station = new JSON(searchStations.get(adjPos));
                textViewDescription.setText(station.getString("description"));
                String url = station.getString("imageUrl");
                // An empty URL leaves the default art set above. Station images get rounded
                // corners and artist images a circle.
                if (url.length() > 0) {
                    Picasso.with(iHeartRadioActivity.this)
                            .load(url)
                            .transform(new RoundedCornersTransform())
                            .into(imageViewLeft);
                }
                // The check appears only when both the kind and the id match the saved audio, so a
                // station and an artist that share an id are never confused.
                if (savedAudioType == AudioType.Station && station.getInt("id") == savedAudioIdentifier) {
                    imageViewRight.setImageResource(R.drawable.check);
                } else {
                    imageViewRight.setImageBitmap(null);
                }
            } else {
                int adjPos = position - (stations + 1);
                if (adjPos == 0 && !topResults) {
                    relativeLayoutHeader.setVisibility(View.VISIBLE);
                    textViewHeader.setText("ARTISTS");
                }
                JSON artist = new JSON(searchArtists.get(adjPos));
                textViewDescription.setVisibility(View.GONE);
                String url = artist.getString("image");
                if (url.length() > 0) {
                    Picasso.with(iHeartRadioActivity.this)
                            .load(url)
                            .transform(new CircleTransform())
                            .into(imageViewLeft);
                }
                if (savedAudioType == AudioType.Artist && artist.getInt("id") == savedAudioIdentifier) {
                    imageViewRight.setImageResource(R.drawable.check);
                } else {
                    imageViewRight.setImageBitmap(null);
                }
            }

            return view;
        }
    }
}
