/*
 * Turns the stored stations into car browser items and keeps the chosen stream URL in preferences.
 * The market and genre lists come from one helper that takes the station field to group by. Their
 * media ids are the names themselves, and those names come back as the parent id of the station
 * list. Each generator appends to the given list and sends it as the browse result.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The Radiopup station directory for the car browser, and the stream URL that StreamService plays.
 */
public class StationManager {

    private static final String STREAM_URL = "streamUrl";

    // one browsable item per market, A to Z
    public static void generateAndroidAutoMarketItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItems) {
        generateBrowsableItems(result, Station::getMarket, mediaItems);
    }

    // one browsable item per genre, A to Z
    public static void generateAndroidAutoGenreItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItems) {
        generateBrowsableItems(result, Station::getGenre, mediaItems);
    }

    // the favorite stations, or those of a market or genre, playable by their stream URL
    public static void generateAndroidAutoStationItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentMediaId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        RealmResults<Station> stations;
        if (parentMediaId.equals(AndroidAutoService.FAVORITES_MEDIA_ID)) {
            stations = realm.where(Station.class).equalTo("favorite", true).findAll();
        } else {
            // One query covers both lists because a market or genre item's media id is just its
            // name; a name used as both a market and a genre lists the stations of both.
            stations = realm.where(Station.class).equalTo("market", parentMediaId).or().equalTo("genre", parentMediaId).findAll();
        }
        // Sorted by name from A to Z; the media id is the stream URL rather than a station key.
        for (Station station : stations.sort("name", Sort.ASCENDING)) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(station.getStreamURL())
                    .setTitle(station.getName())
                    .setSubtitle(station.getMarket())
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        // Closes the caller's Realm before the result is sent, so the caller must not use that
        // Realm afterwards; the items hold only copied strings.
        realm.close();
        result.sendResult(mediaItems);
    }

    public static void saveStreamUrl(String streamUrl) {
        // apply() writes to disk in the background, but getStreamUrl sees the new value at once.
        preferences().edit().putString(STREAM_URL, streamUrl).apply();
    }

    // the saved stream URL, or null
    public static String getStreamUrl() {
        return preferences().getString(STREAM_URL, null);
    }

    private static SharedPreferences preferences() {
        return BrandedApplication.getContext().getSharedPreferences("stations", Context.MODE_PRIVATE);
    }

    private static void generateBrowsableItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Function<Station, String> name, List<MediaBrowserCompat.MediaItem> mediaItems) {
        Realm realm = Realm.getDefaultInstance();
        // A TreeSet drops duplicate names and keeps natural String order, so "Boston", "Austin",
        // "Boston" become Austin then Boston; a null market or genre would make add throw.
        TreeSet<String> names = new TreeSet<>();
        for (Station station : realm.where(Station.class).findAll()) {
            names.add(name.apply(station));
        }
        // The names are plain strings, so they stay usable after the Realm is closed.
        realm.close();
        for (String each : names) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(each).setTitle(each).build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItems);
    }
}
