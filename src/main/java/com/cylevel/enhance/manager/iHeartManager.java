/*
 * Plays radio streams from a remote radio service through ExoPlayer and publishes now-playing
 * details to static fields on HomeCenter. Each operation that needs the service first calls login,
 * which creates an anonymous session from a persisted device id. apiCommand runs every HTTP
 * request on its own thread and passes the parsed JSON body, or an error object, to a completion
 * handler on that thread. Live stations resolve a stream URL and play it directly. Artist stations
 * create a custom station, then fetch one track at a time and report START, REPORT_15, DONE and
 * SKIP events for it, with customStationId choosing between the two modes.
 */
package com.cylevel.enhance.manager;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.Util;
import com.cylevel.enhance.R;
import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.api.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import saschpe.exoplayer2.ext.icy.IcyHttpDataSource;
import saschpe.exoplayer2.ext.icy.IcyHttpDataSourceFactory;

public class iHeartManager {
    public static final String IHEART_API_ERROR = "iHeart Cloud is unreachable at this moment. Please try again later. If the problem persists please contact customer support.";

    /**
     * Read from the system property "iheart.url", falling back to the fixed default; every request
     * except the stream-start report is built on it.
     */
    private final String BASE_URL = System.getProperty("iheart.url", "https://us.api.iheart.com");
    /**
     * Sent as the X-hostName header and as the host or hostName value in login, report and
     * playback bodies.
     */
    private final String host = "ihome.appliance.us";
    private final String playerId = "iHeartRadioiHome";

    /**
     * Created on the first playUrl call and reused for every later stream, so it is null until
     * something has played; the public controls check for that.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * Loaded from preferences or generated in login, then sent as listenerId on live stream URLs.
     */
    private String deviceId;
    /**
     * Set by login and sent as headers on every request; null until the first login response
     * arrives.
     */
    private String sessionId;
    private String profileId;
    private String stationDescription;
    /**
     * Non-null only while an artist station is active; playStation clears it, which turns off
     * end-of-track auto-advance and skipping.
     */
    private String customStationId;
    /**
     * Taken from each track's playback response and echoed back unchanged in every reportSong body
     * for that track.
     */
    private String reportPayload;
    private TimerTask playbackReportTimerTask;
    /**
     * A System.nanoTime reading, so it only serves to measure elapsed time, not wall-clock time.
     */
    private long songStartTime;
    /**
     * Starts at 0, so skipSong refuses until a custom station track has loaded and supplied the
     * hourly count.
     */
    private int numSkipsRemaining = 0;

    /**
     * The caller's text is appended after keywords= unchanged, so any URL encoding must already be
     * applied.
     */
    public void search(String params, CompletionHandler completion){
        apiCommand(BASE_URL + "/api/v3/search/all?track=false&albums=false&keywords=" + params, null, "GET", completion);
    }

    /**
     * Starts a new thread per call, so calls may finish in any order; the completion runs on that
     * worker thread, not the caller's.
     */
    private void apiCommand(final String urlString, final String params, final String method, @NonNull final CompletionHandler completion) {
        Thread apiCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays the generic error object when any step below throws; it becomes the "No
                // internet connection." object only when HomeCenter also reports no network.
                JSON result = new JSON("{\"error\": \"" + IHEART_API_ERROR + "\"}");
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Combines the fixed number 86 with the platform's http.agent system property.
                    connection.setRequestProperty("User-Agent", String.format("iHomeEnhance/%d %s", 86, System.getProperty("http.agent")));
                    connection.setRequestProperty("X-hostName", host);
                    // The session and profile ids are each sent under two header names, and are
                    // null before the first successful login.
                    connection.setRequestProperty("X-Session-Id", sessionId);
                    connection.setRequestProperty("X-User-Id", profileId);
                    connection.setRequestProperty("X-IHR-Session-ID", sessionId);
                    connection.setRequestProperty("X-IHR-Profile-ID", profileId);

                    // Request description; built up but never output
                    String log = method + " " + urlString;
                    log += "\n\nRequestProperties:";
                    log += "\nUser-Agent: " + String.format("iHomeEnhance/%d %s", 86, System.getProperty("http.agent"));
                    log += "\nX-hostName: " + host;
                    log += "\nX-Session-Id: " + sessionId;
                    log += "\nX-User-Id: " + profileId;
                    log += "\nX-IHR-Session-ID: " + sessionId;
                    log += "\nX-IHR-Profile-ID: " + profileId;

                    connection.setRequestMethod(method);
                    // Only requests with a body write one; bodies beginning with "{" get a JSON
                    // Content-Type, while the key=value strings from login and reportStreamStarted
                    // get no explicit type.
                    if(params != null){
                        if(params.startsWith("{")){
                            connection.setRequestProperty("Content-Type", "application/json");
                            log += "\nContent-Type: application/json";
                        }
                        connection.setDoOutput(true);
                        // setDoOutput must come before getOutputStream, and the body is written
                        // before getResponseCode, which sends the request.
                        connection.getOutputStream().write(params.getBytes("UTF-8"));
                        log += "\n\nParams:\n" + params;
                    }

                    int code = connection.getResponseCode();
                    InputStream inputStream = null;
                    // Codes 200 to 206 are read from the normal stream; any other code reads the
                    // error stream, so the service's error body still reaches the completion as
                    // JSON.
                    if(code >= HttpURLConnection.HTTP_OK && code <= HttpURLConnection.HTTP_PARTIAL){
                        inputStream = connection.getInputStream();
                    }else {
                        inputStream = connection.getErrorStream();
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // Each line is re-joined with "\n", so the text handed to JSON ends with a
                    // newline.
                    while ((line = reader.readLine()) != null){
                        stringBuilder.append(line + "\n");
                    }
                    reader.close();

                    log += "\n\nResult:\n" +  stringBuilder.toString() + "\n\n";

                    result = new JSON(stringBuilder.toString());
                }catch (Exception e){
                    e.printStackTrace();
                    if(!HomeCenter.isNetworkAvailable()){
                        result = new JSON("{\"error\": \"No internet connection.\"}");
                    }
                }
                completion.handle(result);
            }
        });
        apiCommandThread.start();
    }

    /**
     * Clears customStationId first so the player's end-of-track listener stops advancing an artist
     * station, and blanks the now-playing fields until the new station is resolved.
     */
    public void playStation(final String stationId){
        customStationId = null;
        HomeCenter.logoUrl = null;
        HomeCenter.stationName = null;
        HomeCenter.songName = null;
        HomeCenter.artistName = null;

        login(new CompletionHandler() {
            @Override
            public void handle(Object data) {
                if(!isLoggedIn()){
                    return;
                }

                String url = BASE_URL + "/api/v2/content/liveStations/" + stationId;
                apiCommand(url, null, "GET", new CompletionHandler() {
                    @Override
                    public void handle(Object data) {
                        JSON response = new JSON(data);
                        // Only the first search hit is used.
                        JSON station = new JSON(response.getJSON("hits").get(0));

                        // Tries four sources in order: secure shoutcast, plain shoutcast, secure
                        // PLS, plain PLS; a candidate counts only if it starts with "http", which
                        // also matches "https". For example, an empty secure_shoutcast_stream with
                        // an http shoutcast_stream uses the latter and never fetches a playlist.
                        String streamUrl = station.getJSON("streams").getString("secure_shoutcast_stream");
                        if(!streamUrl.startsWith("http")) {
                            streamUrl = station.getJSON("streams").getString("shoutcast_stream");
                        }
                        if(!streamUrl.startsWith("http")) {
                            String plsUrl = station.getJSON("streams").getString("secure_pls_stream");
                            streamUrl = urlFromPls(plsUrl);
                        }
                        if(!streamUrl.startsWith("http")) {
                            String plsUrl =  station.getJSON("streams").getString("pls_stream");
                            streamUrl = urlFromPls(plsUrl);
                        }

                        // Playback, the start report and now-playing details happen only for a
                        // usable URL; songName shows the station description until stream metadata
                        // supplies a title.
                        if(streamUrl.startsWith("http")){
                            playUrl(appendReportingValues(streamUrl));
                            reportStreamStarted(stationId);
                            HomeCenter.logoUrl = station.getString("logo");
                            HomeCenter.stationName = station.getString("name");
                            stationDescription = station.getString("description");
                            HomeCenter.songName = stationDescription;
                        }else {
                            HomeCenter.toastAlert("Error: Stream not found.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the playlist synchronously on the calling thread (here apiCommand's worker) and only
     * for http(s) URLs ending in "pls"; it returns "" for anything else or on an IOException,
     * which fails the caller's "http" check.
     */
    private String urlFromPls(String plsUrl){
        String url = "";
        if(plsUrl != null && plsUrl.startsWith("http") && plsUrl.endsWith("pls")) {
            try {
                // The "\A" delimiter makes next() return the whole body as one token, which is
                // then split into lines on CRLF only.
                Scanner scanner = new Scanner(new URL(plsUrl).openStream(), "UTF-8").useDelimiter("\\A");
                String[] lines = scanner.next().split("\r\n");
                scanner.close();
                for(String line : lines){
                    String[] tokens = line.split("=");
                    if(tokens.length == 2 && tokens[0].startsWith("File")){
                        url = tokens[1];
                        break;
                    }
                }
            }catch (IOException error){
                error.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Adds the listener, profile and player parameters to the live stream URL while keeping its
     * existing query; skey is the current time in whole seconds, so 90,500 ms gives 90.
     */
    private String appendReportingValues(String streamUrlString){
        return Uri.parse(streamUrlString).buildUpon()
        .appendQueryParameter("listenerId", deviceId)
        .appendQueryParameter("amsparams", String.format("playerid:%s;skey:%d", playerId, System.currentTimeMillis() / 1000))
        .appendQueryParameter("terminalid", "340")
        .appendQueryParameter("profileid", profileId)
        .appendQueryParameter("fb_broadcast", "false")
        .appendQueryParameter("at", "0")
        .build()
        .toString();
    }

    /**
     * Builds the player once, then prepares a new source on every call; prepare resets the
     * position but not the player state, replacing whatever was loaded.
     */
    private void playUrl(final String urlString){
        if(exoPlayer == null){
            exoPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(HomeCenter.applicationContext),
                new DefaultTrackSelector(), new DefaultLoadControl());
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // The listener is registered only once but reads customStationId when the
                    // event fires, so only an artist station's track ending sends DONE and loads
                    // the next track; a live stream ending does nothing.
                    if(playbackState == Player.STATE_ENDED && customStationId != null){
                        reportSong("DONE");
                        playCustomStation();
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });
        }

        // A new data source factory per stream attaches the ICY metadata listener to that stream,
        // with a user agent built from the app name.
        IcyHttpDataSourceFactory dataSourceFactory = new IcyHttpDataSourceFactory.Builder(
            Util.getUserAgent(HomeCenter.applicationContext, HomeCenter.applicationContext.getResources().getString(R.string.app_name)))
                .setIcyMetadataChangeListener(new IcyHttpDataSource.IcyMetadataListener() {
                    @Override
                    public void onIcyMetaData(IcyHttpDataSource.IcyMetadata icyMetadata) {
                        // Each metadata update first falls back to the station description, so a
                        // title that fails to parse clears the previous artist.
                        HomeCenter.artistName = null;
                        HomeCenter.songName = stationDescription;

                        String streamTitle = icyMetadata.getStreamTitle();
                        // For the title `Artist - text="Song" other="x"`, tokens[0] is "Artist";
                        // tokens[1] splits on `" ` into `text="Song` and `other="x"`; the first
                        // splits on `="` into "text" and "Song". That pair is kept only when both
                        // are non-empty and the song differs from the artist.
                        if(streamTitle != null && streamTitle.contains(" - ")){
                            String[] tokens = streamTitle.split(" - ", -1);
                            String artist = tokens[0].trim();
                            String[] metaTokens = tokens[1].split("\" ");
                            for(String metaToken : metaTokens){
                                String[] keyValue = metaToken.split("=\"");
                                if(keyValue[0].equalsIgnoreCase("text")){
                                    String song = keyValue[1].trim();
                                    if(song.length() > 0 && artist.length() > 0 && !song.equalsIgnoreCase(artist)){
                                        HomeCenter.songName =  song;
                                        HomeCenter.artistName = artist;
                                    }
                                }
                            }
                        }
                    }
                })
                .build();
        ExtractorMediaSource playerSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(urlString));
        exoPlayer.prepare(playerSource, true, false);
    }

    /**
     * Stops only when the player is not idle and keeps the instance so the next stream can reuse
     * it.
     */
    public void stopPlaying(){
        if(isPlaying()) {
            exoPlayer.stop();
        }
    }

    /**
     * True in the buffering, ready and ended states, including while paused, because pause only
     * clears playWhenReady.
     */
    public boolean isPlaying(){
        return exoPlayer != null && exoPlayer.getPlaybackState() != Player.STATE_IDLE;
    }

    public void pause(){
        if(exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public void resumePlay(){
        if(exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * True whenever the state is READY, whatever playWhenReady is set to.
     */
    public boolean isPaused(){
        return exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Posts a form body to a separate base URL from the "iheart.report.url" property, and ignores
     * the response.
     */
    private void reportStreamStarted(final String stationId){
        login(new CompletionHandler() {
            @Override
            public void handle(Object data) {
                if(!isLoggedIn()){
                    return;
                }

                String url = System.getProperty("iheart.report.url", "http://api2.iheart.com") + "/api/v1/liveRadio/reportStreamStarted";
                String params = "profileId=" + profileId + "&sessionId=" + sessionId + "&playedFrom=300&host=" + host + "&parentId=" + stationId;
                apiCommand(url, params, "POST", new CompletionHandler() {
                    @Override
                    public void handle(Object data) { }
                });
            }
        });
    }

    /**
     * When already logged in, the completion runs at once on the caller's thread; otherwise it
     * runs on apiCommand's worker after the ids are stored. It is called even when login fails,
     * which is why every caller checks isLoggedIn again.
     */
    private void login(CompletionHandler completion){
        if(isLoggedIn()){
            completion.handle(null);
            return;
        }

        deviceId = HomeCenter.getPreference("deviceId", true);
        // A stored id shorter than 20 characters is replaced by a random UUID string of 36
        // characters and saved, so the same id is reused across runs.
        if(deviceId == null || deviceId.length() < 20){
            deviceId = UUID.randomUUID().toString();
            HomeCenter.setPreference("deviceId", deviceId, true);
        }

        String url = BASE_URL + "/api/v1/account/loginOrCreateOauthUser";
        // The device id appears as deviceId, after "anon" in deviceName, and as oauthUuid.
        String params = "accessToken=anon&accessTokenType=anon&deviceId=" + deviceId + "&deviceName=anon" + deviceId + "&host=" + host + "&oauthUuid=" + deviceId + "&oauthoverride=false&trackingParams=p=1";
        apiCommand(url,params, "POST", new CompletionHandler() {
            @Override
            public void handle(Object data) {
                JSON response = new JSON(data);
                // A failed request leaves the error object here, so whatever getString returns for
                // the missing keys is what isLoggedIn then judges.
                sessionId = response.getString("sessionId");
                profileId = response.getString("profileId");
                completion.handle(null);
            }
        });
    }

    private boolean isLoggedIn(){
        // Both ids must be longer than five characters, so a profile id of "12345" still counts as
        // logged out.
        return sessionId != null && profileId != null && sessionId.length() > 5  && profileId.length() > 5;
    }

    /**
     * Shows the artist image at once, then asks the service to create an artist playlist for this
     * profile; its id becomes customStationId, and the name gets " Radio" added before the first
     * track is loaded.
     */
    public void playArtist(final String artistId, String artistImageUrl){
        HomeCenter.logoUrl = artistImageUrl;
        HomeCenter.stationName = null;
        HomeCenter.songName = null;
        HomeCenter.artistName = null;

        login(new CompletionHandler() {
            @Override
            public void handle(Object data) {
                if(!isLoggedIn()){
                    return;
                }

                apiCommand(BASE_URL + "/api/v2/playlists/" + profileId + "/ARTIST/" + artistId, null, "POST", new CompletionHandler() {
                    @Override
                    public void handle(Object data) {
                        JSON response = new JSON(data);
                        customStationId = response.getString("id");
                        HomeCenter.stationName = response.getString("name") + " Radio";
                        playCustomStation();
                    }
                });
            }
        });
    }

    private void getArtworkFor(int albumId){
        // Runs on its own thread, so logoUrl changes whenever this response arrives, independently
        // of the track request that started it.
        apiCommand(BASE_URL + "/api/v3/catalog/album/" + albumId, null, "GET", new CompletionHandler() {
            @Override
            public void handle(Object data) {
                HomeCenter.logoUrl = new JSON(data).getString("image");
                Log.d(iHeartManager.class.getSimpleName(), "logoUrl: %s" + HomeCenter.logoUrl);
            }
        });
    }

    /**
     * Cancels the previous track's pending 15-second report so it is not sent against the next
     * track, then requests a single track (limit 1) for the current custom station.
     */
    private void playCustomStation(){
        HomeCenter.songName = null;
        HomeCenter.artistName = null;

        if(playbackReportTimerTask != null){
            playbackReportTimerTask.cancel();
        }

        login(new CompletionHandler() {
            @Override
            public void handle(Object data) {
                if(!isLoggedIn()){
                    return;
                }

                String params = "{\"stationId\": \"" + customStationId + "\", \"stationType\" : \"RADIO\", \"hostName\" : \"" + host + "\", \"playedFrom\" : 152, \"limit\": 1}";
                apiCommand(BASE_URL + "/api/v2/playback/streams", new JSON(params).jsonString(), "POST", new CompletionHandler() {
                    @Override
                    public void handle(Object data) {
                        // The skip count is refreshed from every track response, so it follows the
                        // service's hourly limit.
                        numSkipsRemaining = new JSON(data).getJSON("skips").getInt("hourSkipsRemaining");

                        JSON item = new JSON(new JSON(data).getJSON("items").get(0));
                        String streamUrl = item.getString("streamUrl");
                        if(streamUrl.startsWith("http")){
                            playUrl(streamUrl);
                            reportPayload = item.getString("reportPayload");
                            HomeCenter.songName = item.getJSON("content").getString("title");
                            HomeCenter.artistName = item.getJSON("content").getString("artistName");
                            int albumId = item.getJSON("content").getInt("albumId");
                            getArtworkFor(albumId);
                            // The start time is taken right after playback begins and before the
                            // START report, so START reports about 0 seconds.
                            songStartTime = System.nanoTime();
                            reportSong("START");

                            // A one-shot report 15 seconds into the track, each on a new Timer; it
                            // is kept in a field so the next track or a skip can cancel it.
                            playbackReportTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    reportSong("REPORT_15");
                                }
                            };

                            new Timer().schedule(playbackReportTimerTask, 15 * 1000);
                        }else {
                            HomeCenter.toastAlert("Error: song not found.");
                        }
                    }
                });
            }
        });
    }

    private void reportSong(String playbackStatus){
        // Whole seconds since songStartTime, truncated; 15,800,000,000 ns gives 15.
        int secondsPlayed = (int) TimeUnit.SECONDS.convert(System.nanoTime() - songStartTime, TimeUnit.NANOSECONDS);

        // Uses the current customStationId and reportPayload, so callers report DONE or SKIP
        // before playCustomStation replaces them with the next track's values.
        String params = "{\"stationId\": \"" + customStationId + "\", \"stationType\" : \"RADIO\", \"status\" : \"" + playbackStatus + "\", \"secondsPlayed\" : "+ secondsPlayed + ", \"reportPayload\": \"" + reportPayload + "\"}";
        apiCommand(BASE_URL + "/api/v3/playback/reporting", new JSON(params).jsonString(), "POST", new CompletionHandler() {
            @Override
            public void handle(Object data) { }
        });
    }

    /**
     * Works only on an artist station with skips left: it stops the player, reports SKIP and loads
     * the next track. The toast subtracts one because the local count is not decremented here;
     * with 6 remaining it shows "5 Skips Remaining" until the next response refreshes the count.
     */
    public void skipSong(){
        if(customStationId != null && numSkipsRemaining > 0) {
            stopPlaying();
            reportSong("SKIP");
            playCustomStation();
            HomeCenter.toastAlert((numSkipsRemaining - 1) + " Skips Remaining");
        }else if(numSkipsRemaining < 1){
            HomeCenter.toastAlert("No skips remaining. Try again later.");
        }
    }
}
