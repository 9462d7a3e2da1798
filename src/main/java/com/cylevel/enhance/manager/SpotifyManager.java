/*
 * Connects the app to Spotify for sign-in, Web API queries and streaming playback.
 * requestAuthorization opens the login screen, and handleActivityResult trades the returned code
 * for tokens through the app's backend. It keeps the refresh token in preferences and builds a
 * player. The token field feeds both the Web API service built for each call and the player's
 * config. playUri records the requested URI first; without a player, a refresh yields a new token
 * and player, whose onLoggedIn callback starts that URI. loginRetried limits recovery from login
 * failures to one refresh between successful logins.
 */
package com.cylevel.enhance.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.api.JSON;
import com.cylevel.enhance.api.iHomeAPI;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyCallback;
import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.AlbumsPager;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistsPager;
import kaaes.spotify.webapi.android.models.SavedTrack;
import kaaes.spotify.webapi.android.models.TracksPager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Each player built in getPlayer registers this object for connection events, so the login
 * callbacks below drive playback and retries.
 */
public class SpotifyManager implements ConnectionStateCallback {
    /**
     * Marks the login result in handleActivityResult; results carrying any other request code are
     * ignored there.
     */
    private final int REQUEST_CODE = 1337;
    private final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    private final String REDIRECT_URI = "enhance-spotify-login://callback";
    /**
     * Access token read by both getSpotifyService and getPlayer; non-null means logged in.
     * handleActivityResult and getAccessToken set it, and logout clears it.
     */
    private String token;
    private Context context;
    private Player player;
    /**
     * URI last passed to playUri, kept so onLoggedIn can start it once a player connects;
     * stopPlaying clears it.
     */
    private String currentUri;
    /**
     * Set when onLoginFailed starts its one refresh; onLoggedIn resets it.
     */
    private boolean loginRetried;

    public SpotifyManager(Context context) {
        this.context = context;
    }

    public void requestAuthorization(Activity context) {
        // Asks for an authorization code rather than a token, which handleActivityResult sends to
        // the backend to get both an access and a refresh token.
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID, AuthenticationResponse.Type.CODE, REDIRECT_URI);
        builder.setScopes(new String[]{"user-read-private", "streaming", "user-library-read"});
        AuthenticationRequest request = builder.build();

        AuthenticationClient.openLoginActivity(context, REQUEST_CODE, request);
        // The activity replaces the constructor's context, and getPlayer later builds the player
        // with it.
        this.context = context;
    }

    /**
     * Only a "Yes" answer, matched ignoring case, clears the session; completion receives the
     * button text in every case, Cancel included.
     */
    public void logout(Activity activity, final CompletionHandler completion) {
        HomeCenter.alertWithCompletion(activity, "Log out?", "Do you want to sign out of Spotify?", "Cancel", "Yes", null, new CompletionHandler() {
            @Override
            public void handle(Object sender) {
                if (sender != null && ((String)sender).equalsIgnoreCase("Yes")) {
                    token = null;
                    // Clears the refresh token that getAccessToken reads.
                    HomeCenter.setPreference("spotifyRefreshToken", null, true);

                    if (player != null) {
                        player.logout();
                        // With player null, the next playUri goes through the refresh path instead
                        // of playing directly.
                        Spotify.destroyPlayer(player);
                        player = null;
                    }
                }
                completion.handle(sender);
            }
        });
    }

    public boolean isLoggedIn() {
        return token != null;
    }

    /**
     * Results with another request code or a non-code response type are ignored, and completion
     * never runs for them; it also doesn't run when the backend reply carries an error.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent, final CompletionHandler completion) {
        if (requestCode == REQUEST_CODE) {
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);
            if (response.getType() == AuthenticationResponse.Type.CODE) {
                // Send response.getCode() to server and obtain access token.
                iHomeAPI.swapSpotifyToken(response.getCode(), new CompletionHandler() {
                    @Override
                    public void handle(Object sender) {
                        JSON token = new JSON(sender);
                        if (token.error() == null) {
                            // Stored before getPlayer because the player config reads this field.
                            SpotifyManager.this.token = token.getString("access_token");
                            getPlayer();
                            // Runs once getPlayer returns, while player may still be null, since
                            // the field is only set in the initialization callback.
                            completion.handle(null);
                            HomeCenter.setPreference("spotifyRefreshToken", token.getString("refresh_token"), true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Player creation is asynchronous: the field is assigned only in onInitialized, and an
     * initialization error leaves it unchanged.
     */
    private void getPlayer() {
        Config playerConfig = new Config(context, token, CLIENT_ID);
        Spotify.getPlayer(playerConfig, context, new SpotifyPlayer.InitializationObserver() {
            @Override
            public void onInitialized(SpotifyPlayer spotifyPlayer) {
                player = spotifyPlayer;
                player.addConnectionStateCallback(SpotifyManager.this);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    public void getPlaylists(final CompletionHandler completion) {
        // getMe resolves the current user's id before that user's playlists are requested; any
        // exception on this path is printed and reported as null.
        SpotifyService spotify = getSpotifyService();
        try {
            spotify.getPlaylists(spotify.getMe().id, new Callback<Pager<PlaylistSimple>>() {
                @Override
                public void success(Pager<PlaylistSimple> playlistSimplePager, Response response) {
                    completion.handle(playlistSimplePager);
                }

                @Override
                public void failure(RetrofitError error) {
                    completion.handle(null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            completion.handle(null);
        }
    }

    private SpotifyService getSpotifyService() {
        // A new API object per call makes each request carry whatever token is current at that
        // moment.
        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(token);
        return api.getService();
    }

    public void getMySavedTracks(final CompletionHandler completion) {
        SpotifyService spotify = getSpotifyService();
        // The handler gets the saved-track page, or null on failure.
        spotify.getMySavedTracks(new SpotifyCallback<Pager<SavedTrack>>() {
            @Override
            public void success(Pager<SavedTrack> savedTrackPager, Response response) {
                completion.handle(savedTrackPager);
            }

            @Override
            public void failure(SpotifyError spotifyError) {
                completion.handle(null);
            }
        });
    }

    /**
     * Starts three independent asynchronous searches; each handler gets its own pager or null,
     * with no fixed order between the three.
     */
    public void search(String query, final CompletionHandler tracksCompletion, final CompletionHandler albumsCompletion, final CompletionHandler playlistsCompletion) {
        SpotifyService spotify = getSpotifyService();
        spotify.searchTracks(query, new SpotifyCallback<TracksPager>() {
            @Override
            public void success(TracksPager tracksPager, Response response) {
                tracksCompletion.handle(tracksPager);
            }

            @Override
            public void failure(SpotifyError spotifyError) {
                tracksCompletion.handle(null);
            }
        });
        spotify.searchAlbums(query, new SpotifyCallback<AlbumsPager>() {
            @Override
            public void success(AlbumsPager albumsPager, Response response) {
                albumsCompletion.handle(albumsPager);
            }

            @Override
            public void failure(SpotifyError spotifyError) {
                albumsCompletion.handle(null);
            }
        });
        spotify.searchPlaylists(query, new SpotifyCallback<PlaylistsPager>() {
            @Override
            public void success(PlaylistsPager playlistsPager, Response response) {
                playlistsCompletion.handle(playlistsPager);
            }

            @Override
            public void failure(SpotifyError spotifyError) {
                playlistsCompletion.handle(null);
            }
        });
    }

    public void playUri(final String currentUri) {
        // Stored before the player check so that, on the refresh path, onLoggedIn can play it.
        this.currentUri = currentUri;
        if (player != null) {
            player.playUri(new Player.OperationCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(com.spotify.sdk.android.player.Error error) {
                    Log.e("Spotify", error.toString());
                }
            }, currentUri, 0, 0);
        } else {
            // No player yet: refresh the token; the new player's login callback then plays the
            // kept URI.
            getAccessToken();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause(null);
        }
    }

    public void resumePlay() {
        if (player != null) {
            player.resume(null);
        }
    }

    public void stopPlaying() {
        pause();
        // Cleared so a later onLoggedIn doesn't restart the stopped URI.
        currentUri = null;
    }

    public boolean isPaused() {
        // True whenever a player exists and a URI is recorded, whether it is currently playing or
        // paused.
        return player != null && currentUri != null;
    }

    private void getAccessToken() {
        // Uses the stored refresh token; only a reply without an error and with an access_token
        // replaces the token and builds a new player, otherwise nothing changes.
        iHomeAPI.refreshSpotifyToken(HomeCenter.getPreference("spotifyRefreshToken", true), new CompletionHandler() {
            @Override
            public void handle(Object sender) {
                JSON token = new JSON(sender);
                if (token.error() == null && token.has("access_token")) {
                    SpotifyManager.this.token = token.getString("access_token");
                    getPlayer();
                }
            }
        });
    }

    @Override
    public void onTemporaryError() {

    }

    @Override
    public void onConnectionMessage(String s) {

    }

    @Override
    public void onLoggedOut() {

    }

    /**
     * Called once the player connects; plays currentUri if one is set, so a playUri request made
     * before the player existed starts here without the caller retrying.
     */
    @Override
    public void onLoggedIn() {
        // Reset so a later login failure gets its own refresh attempt.
        loginRetried = false;
        if (currentUri != null)
            player.playUri(null, currentUri, 0, 0);
    }

    @Override
    public void onLoginFailed(com.spotify.sdk.android.player.Error error) {
        // Dropping the player makes the next playUri take the refresh path again. After a login
        // the refresh here builds a fresh player with a new access token once; if that one fails
        // too, nothing more is tried until the next playUri.
        player = null;
        if (!loginRetried) {
            loginRetried = true;
            getAccessToken();
        }
    }
}
