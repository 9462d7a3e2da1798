/*
 * Lets the user pick a Spotify playlist, saved track or search result and stores its URI as the
 * audio for one action-button press type on the device from IBluetoothManager.sharedInstance. The
 * screen shows either a login prompt or a three-tab browser, depending on whether spotifyManager
 * reports a login; login, logout and the authorization result all end in startAuthenticationFlow,
 * which rebuilds that choice. Tab buttons set the shared mode field and call updateTabs, which
 * starts a background reload. Each reload posts back to the UI thread, stores its items in the
 * matching list field and installs a new ListAdapter. Row rendering and item clicks both index
 * those list fields by position, so they must stay aligned with the titles given to the adapter.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.fragment.ActionButtonFragment;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.utils.RoundedCornersTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.AlbumsPager;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistsPager;
import kaaes.spotify.webapi.android.models.SavedTrack;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.TracksPager;

public class SpotifyActivity extends Activity {

    /**
     * Selects which data set the list shows; getView, the item click listener, updateTabs and the
     * reload callbacks all branch on the current value.
     */
    enum Mode {
        Playlists,
        Saved,
        Search
    }

    /**
     * The base ArrayAdapter binds each title into textViewTitle, while getView fills the
     * description, thumbnail and check mark from the list field for the current mode at the same
     * position.
     */
    class ListAdapter extends ArrayAdapter<Object> {

        ListAdapter(Context context, List<Object> list) {
            // The titles are copied into an array, so the adapter never sees later changes to the
            // passed list; every reload builds a new adapter instead.
            super(context, R.layout.list_item, R.id.textViewTitle, list.toArray());
        }

        /**
         * Giving every row its own view type, numbered by position, means a recycled convertView
         * is only handed back for the same position, so a row does not show another item's image
         * while its own thumbnail loads. An empty list still has one type, as ListView requires.
         */
        @Override
        public int getViewTypeCount() {
            return Math.max(1, getCount());
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);

            ImageView leftImage = (ImageView) row.findViewById(R.id.imageViewLeft);
            ImageView rightImage = (ImageView) row.findViewById(R.id.imageViewRight);
            TextView description = (TextView) row.findViewById(R.id.textViewDescription);
            // The identifier currently assigned to this press type is read for each row and
            // compared, ignoring case, with the item's URI to decide whether the check mark shows.
            String actionButtonIdentifier = IBluetoothManager.sharedInstance.getZenergyDevice().getActionButtonAudioIdentifier(pressType);

            if (mode == Mode.Playlists) {
                // If the list is missing or shorter than the adapter, the row keeps only what
                // super.getView set, which is the title.
                if (playlists != null && position < playlists.size()) {
                    PlaylistSimple playlist = playlists.get(position);
                    // A total of 1 reads as "<owner> - 1 song"; any other total, including 0, uses
                    // "songs".
                    description.setText(String.format("%s - %d %s", playlist.owner.display_name, playlist.tracks.total, playlist.tracks.total != 1 ? "songs" : "song"));

                    // The first entry of the playlist's images supplies the thumbnail, which
                    // Picasso loads asynchronously and rounds with RoundedCornersTransform; a
                    // playlist without images (an empty one) loads none.
                    String thumbUrl = playlist.images.isEmpty() ? null : playlist.images.get(0).url;
                    Picasso.with(SpotifyActivity.this).load(thumbUrl).transform(new RoundedCornersTransform()).into(leftImage);

                    // The else branch sets a null bitmap so a check mark from an earlier binding
                    // of this row is cleared when the selection has moved.
                    if (playlist.uri.equalsIgnoreCase(actionButtonIdentifier))
                        rightImage.setImageResource(R.drawable.check);
                    else
                        rightImage.setImageBitmap(null);
                }
            } else if (mode == Mode.Saved) {
                if (tracks != null && position < tracks.size()) {
                    // Saved entries wrap a Track; the first artist's name becomes the description.
                    Track track = tracks.get(position).track;
                    description.setText(track.artists.get(0).name);

                    String thumbUrl = track.album.images.get(0).url;
                    Picasso.with(SpotifyActivity.this).load(thumbUrl).transform(new RoundedCornersTransform()).into(leftImage);

                    if (track.uri.equalsIgnoreCase(actionButtonIdentifier))
                        rightImage.setImageResource(R.drawable.check);
                    else
                        rightImage.setImageBitmap(null);
                }
            } else {
                // Search results are listed as tracks, then albums, then playlists
                int tracks = searchTracks == null ? 0 : searchTracks.size();
                // These local counts shadow the tracks and playlists fields; a null list counts as
                // zero, so a category that failed or has not returned yet simply drops out of the
                // position ranges.
                int albums = searchAlbums == null ? 0 : searchAlbums.size();
                int playlists = searchPlaylists == null ? 0 : searchPlaylists.size();

                // With 3 tracks and 2 albums, positions 0 to 2 are tracks, position 4 maps to
                // searchAlbums index 1, and position 5 maps to searchPlaylists index 0.
                if (position < tracks) {
                    Track track = searchTracks.get(position);
                    description.setText(track.artists.get(0).name);

                    String thumbUrl = track.album.images.get(0).url;
                    Picasso.with(SpotifyActivity.this).load(thumbUrl).transform(new RoundedCornersTransform()).into(leftImage);

                    if (track.uri.equalsIgnoreCase(actionButtonIdentifier))
                        rightImage.setImageResource(R.drawable.check);
                    else
                        rightImage.setImageBitmap(null);
                } else if (position < tracks + albums) {
                    AlbumSimple album = searchAlbums.get(position - tracks);
                    // The album name is used as the description, so it appears in both text views
                    // of the row.
                    description.setText(album.name);

                    String thumbUrl = album.images.get(0).url;
                    Picasso.with(SpotifyActivity.this).load(thumbUrl).transform(new RoundedCornersTransform()).into(leftImage);

                    if (album.uri.equalsIgnoreCase(actionButtonIdentifier))
                        rightImage.setImageResource(R.drawable.check);
                    else
                        rightImage.setImageBitmap(null);
                } else if (position < tracks + albums + playlists) {
                    // Subtracting both earlier counts gives the playlist index; a position beyond
                    // all three ranges keeps only its title.
                    PlaylistSimple playlist = searchPlaylists.get(position - tracks - albums);
                    description.setText(String.format("%s - %d %s", playlist.owner.display_name, playlist.tracks.total, playlist.tracks.total != 1 ? "songs" : "song"));

                    String thumbUrl = playlist.images.isEmpty() ? null : playlist.images.get(0).url;
                    Picasso.with(SpotifyActivity.this).load(thumbUrl).transform(new RoundedCornersTransform()).into(leftImage);

                    if (playlist.uri.equalsIgnoreCase(actionButtonIdentifier))
                        rightImage.setImageResource(R.drawable.check);
                    else
                        rightImage.setImageBitmap(null);
                }
            }

            return row;
        }
    }

    private ListView listView;
    /**
     * Starts on Playlists, so the first updateTabs after login opens that tab.
     */
    private Mode mode = Mode.Playlists;
    /**
     * Read from the launching intent; it selects which action-button slot a click writes to and
     * which stored identifier the check mark is compared against.
     */
    private ActionButtonFragment.PressType pressType;
    /**
     * Each list holds the items last loaded for its tab and persists across tab switches; the
     * search lists are written from search callbacks and only read from the UI thread.
     */
    private List<PlaylistSimple> playlists;
    private List<SavedTrack> tracks;
    private List<Track> searchTracks;
    private List<AlbumSimple> searchAlbums;
    private List<PlaylistSimple> searchPlaylists;
    private EditText editTextSearch;
    /**
     * The pending debounce timer; it is cancelled and replaced on every edit.
     */
    private Timer searchTimer;
    /**
     * Replaced on every reload; the click listener calls notifyDataSetChanged on it to redraw the
     * check marks.
     */
    private ListAdapter listAdapter;
    private Button buttonPlaylists;
    private Button buttonSaved;
    private Button buttonSearch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spotify);

        pressType = (ActionButtonFragment.PressType) getIntent().getSerializableExtra("pressType");

        // A click applies the selection at once, so closing here leaves the last chosen item in
        // place.
        findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
        HomeCenter.roundCornersWithColor(buttonLogin, R.color.new_smart_button);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onActivityResult forwards the outcome to spotifyManager and then refreshes the
                // screen.
                HomeCenter.spotifyManager.requestAuthorization(SpotifyActivity.this);
            }
        });

        findViewById(R.id.imageButtonSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After logout completes, startAuthenticationFlow finds no login and switches back
                // to the login prompt.
                HomeCenter.spotifyManager.logout(SpotifyActivity.this, new CompletionHandler() {
                    @Override
                    public void handle(Object data) {
                        startAuthenticationFlow();
                    }
                });
            }
        });

        // Each tab button only sets mode and calls updateTabs, which restyles the tabs and reloads
        // the list for that mode.
        buttonPlaylists = ((Button)findViewById(R.id.buttonPlaylists));
        buttonPlaylists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = Mode.Playlists;
                updateTabs();
            }
        });

        buttonSaved = ((Button)findViewById(R.id.buttonSaved));
        buttonSaved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = Mode.Saved;
                updateTabs();
            }
        });

        buttonSearch = ((Button)findViewById(R.id.buttonSearch));
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = Mode.Search;
                updateTabs();
            }
        });

        editTextSearch = ((EditText) findViewById(R.id.editTextSearch));
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Timer.cancel drops the pending search and ends that timer's thread, so a burst
                // of typing yields a single search.
                if (searchTimer != null) {
                    searchTimer.cancel();
                }

                // Debounce: search one second after the last edit
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's background thread; performSearch moves to the UI
                        // thread itself before reading the text field.
                        performSearch();
                    }
                }, 1000);
            }
        });

        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked index is mapped to an item in the same way getView maps rows, and
                // that item's URI is stored for pressType with the source "spotify"; this relies
                // on the list field for the current mode being the one the adapter was built from.
                if (mode == Mode.Playlists) {
                    PlaylistSimple playlist = playlists.get(i);
                    IBluetoothManager.sharedInstance.getZenergyDevice().setActionButtonAudio("spotify", playlist.uri, pressType);
                } else if (mode == Mode.Saved) {
                    Track track = tracks.get(i).track;
                    IBluetoothManager.sharedInstance.getZenergyDevice().setActionButtonAudio("spotify", track.uri, pressType);
                } else {
                    int tracks = searchTracks == null ? 0 : searchTracks.size();
                    int albums = searchAlbums == null ? 0 : searchAlbums.size();
                    int playlists = searchPlaylists == null ? 0 : searchPlaylists.size();

                    // Same ranges as getView: tracks first, then albums offset by the track count,
                    // then playlists offset by both counts.
                    if (i < tracks) {
                        Track track = searchTracks.get(i);
                        IBluetoothManager.sharedInstance.getZenergyDevice().setActionButtonAudio("spotify", track.uri, pressType);
                    } else if (i < tracks + albums) {
                        AlbumSimple album = searchAlbums.get(i - tracks);
                        IBluetoothManager.sharedInstance.getZenergyDevice().setActionButtonAudio("spotify", album.uri, pressType);
                    } else if (i < tracks + albums + playlists) {
                        PlaylistSimple playlist = searchPlaylists.get(i - tracks - albums);
                        IBluetoothManager.sharedInstance.getZenergyDevice().setActionButtonAudio("spotify", playlist.uri, pressType);
                    }
                }

                // Redrawing lets getView reread the stored identifier, moving the check mark to
                // the item just chosen.
                listAdapter.notifyDataSetChanged();
            }
        });

        // Lays out the screen for the current login state; when logged out, authorization is
        // requested at once instead of waiting for the login button.
        startAuthenticationFlow();

        if (!HomeCenter.spotifyManager.isLoggedIn())
            HomeCenter.spotifyManager.requestAuthorization(this);
    }

    void startAuthenticationFlow() {
        // Posting to the main looper lets callbacks on any thread call this safely; when called
        // from onCreate the views update after onCreate returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (HomeCenter.spotifyManager.isLoggedIn()) {
                    findViewById(R.id.imageButtonSettings).setVisibility(View.VISIBLE);
                    findViewById(R.id.linearLayoutTabs).setVisibility(View.VISIBLE);
                    findViewById(R.id.textViewLogin).setVisibility(View.GONE);
                    findViewById(R.id.buttonLogin).setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    // Reloads the current tab, which also restores the search field's visibility
                    // for that tab.
                    updateTabs();
                } else {
                    findViewById(R.id.imageButtonSettings).setVisibility(View.GONE);
                    findViewById(R.id.linearLayoutTabs).setVisibility(View.GONE);
                    // The search field is hidden separately from the tab bar, so it does not stay
                    // on screen after logout.
                    editTextSearch.setVisibility(View.GONE);
                    findViewById(R.id.textViewLogin).setVisibility(View.VISIBLE);
                    findViewById(R.id.buttonLogin).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
        });
    }

    void updateTabs() {
        // Left, middle and right tabs use different drawables; the selected tab gets dark gray
        // text and the others white.
        buttonPlaylists.setBackgroundResource(mode == Mode.Playlists ? R.drawable.tab_button_left_selected : R.drawable.tab_button_left_unselected);
        buttonSaved.setBackgroundResource(mode == Mode.Saved ? R.drawable.tab_button_selected : R.drawable.tab_button_unselected);
        buttonSearch.setBackgroundResource(mode == Mode.Search ? R.drawable.tab_button_right_selected : R.drawable.tab_button_right_unselected);

        int selectedColor = HomeCenter.getColorWithID(this, R.color.dark_gray);
        int unselectedColor = HomeCenter.getColorWithID(this, R.color.white);
        buttonPlaylists.setTextColor(mode == Mode.Playlists ? selectedColor : unselectedColor);
        buttonSaved.setTextColor(mode == Mode.Saved ? selectedColor : unselectedColor);
        buttonSearch.setTextColor(mode == Mode.Search ? selectedColor : unselectedColor);

        editTextSearch.setVisibility(mode == Mode.Search ? View.VISIBLE : View.GONE);

        // Hides the keyboard when leaving Search, since the search field it served is now gone.
        if (mode != Mode.Search) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
        }

        // The reload runs on a background thread through AsyncTask.execute; each reload posts its
        // view work back with runOnUiThread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // mode is read when the task runs, so rapid tab taps load whichever tab was chosen
                // last.
                if (mode == Mode.Playlists)
                    reloadPlaylists();
                else if (mode == Mode.Saved)
                    reloadSavedTracks();
                else
                    reloadSearch();
            }
        });
    }

    void reloadPlaylists() {
        HomeCenter.spotifyManager.getPlaylists(new CompletionHandler() {
            @Override
            public void handle(final Object data) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A null result clears the list, whatever tab is showing.
                        if (data == null) listView.setAdapter(null);
                        else {
                            // A response arriving after the user switched tabs is dropped, leaving
                            // both the playlists field and the other tab's adapter untouched.
                            if (mode == Mode.Playlists) {
                                Pager<PlaylistSimple> pager = (Pager<PlaylistSimple>) data;

                                List<Object> names = new ArrayList<>();
                                // Titles are added in the same order as playlists, keeping adapter
                                // positions aligned with the field getView and the click listener
                                // read.
                                playlists = pager.items;

                                for (PlaylistSimple item : playlists)
                                    names.add(item.name);

                                listAdapter = new ListAdapter(SpotifyActivity.this, names);
                                listView.setAdapter(listAdapter);
                            }
                        }
                    }
                });
            }
        });
    }

    void reloadSavedTracks() {
        HomeCenter.spotifyManager.getMySavedTracks(new CompletionHandler() {
            @Override
            public void handle(final Object data) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Mirrors reloadPlaylists: null clears the list, and results are only
                        // applied while the Saved tab is still selected.
                        if (data == null) listView.setAdapter(null);
                        else {
                            if (mode == Mode.Saved) {
                                Pager<SavedTrack> pager = (Pager<SavedTrack>) data;

                                List<Object> names = new ArrayList<>();
                                // Storing tracks together with their titles keeps row positions
                                // aligned with the list getView indexes.
                                tracks = pager.items;

                                for (SavedTrack item : tracks)
                                    names.add(item.track.name);

                                listAdapter = new ListAdapter(SpotifyActivity.this, names);
                                listView.setAdapter(listAdapter);
                            }
                        }
                    }
                });
            }
        });
    }

    void reloadSearch() {
        // Outside search mode nothing is redrawn, but the search callbacks have already stored
        // their results, so they show when Search is opened again.
        if (mode != Mode.Search) return;

        // Callers include search callbacks and the AsyncTask thread, so the adapter is always
        // rebuilt on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // The order tracks, albums, playlists must match the ranges used in getView and
                // the click listener.
                List<Object> names = new ArrayList<>();
                if (searchTracks != null)
                    for (Track item : searchTracks)
                        names.add(item.name);

                if (searchAlbums != null)
                    for (AlbumSimple item : searchAlbums)
                        names.add(item.name);

                if (searchPlaylists != null)
                    for (PlaylistSimple item : searchPlaylists)
                        names.add(item.name);

                // When every category is empty or null the adapter is removed, leaving a blank
                // list.
                if (names.size() > 0) {
                    listAdapter = new ListAdapter(SpotifyActivity.this, names);
                    listView.setAdapter(listAdapter);
                } else {
                    listView.setAdapter(null);
                }
            }
        });
    }

    void performSearch() {
        // Called from the Timer thread, so reading the EditText and starting the search are moved
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editTextSearch.clearFocus();

                String query = editTextSearch.getText().toString();

                // One callback per result category; each stores its list and redraws, so the list
                // is rebuilt as each category arrives and shows whichever have arrived so far.
                HomeCenter.spotifyManager.search(query, new CompletionHandler() {
                    @Override
                    public void handle(Object data) {
                        // A null result clears this category, so results from the previous query
                        // do not remain beside the new ones.
                        searchTracks = data == null ? null : ((TracksPager)data).tracks.items;
                        reloadSearch();
                    }
                }, new CompletionHandler() {
                    @Override
                    public void handle(Object data) {
                        searchAlbums = data == null ? null : ((AlbumsPager)data).albums.items;
                        reloadSearch();
                    }
                }, new CompletionHandler() {
                    @Override
                    public void handle(Object data) {
                        searchPlaylists = data == null ? null : ((PlaylistsPager)data).playlists.items;
                        reloadSearch();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchTimer != null) {
            searchTimer.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Whatever the handler reports, startAuthenticationFlow rebuilds the screen from
        // isLoggedIn.
        HomeCenter.spotifyManager.handleActivityResult(requestCode, resultCode, intent, new CompletionHandler() {
            @Override
            public void handle(Object data) {
                startAuthenticationFlow();
            }
        });
    }
}
