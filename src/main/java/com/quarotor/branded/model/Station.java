package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored radio station of the Radiopup directory; its streamURL is its media id in the car
 * browser.
 */
public class Station extends RealmObject {

    /**
     * These field names appear as strings in Realm queries; renaming one breaks those queries.
     */
    private String name;
    private String market;
    private String genre;
    private String streamURL;
    /**
     * Boxed, so it may be null; only true matches the favorites query.
     */
    private Boolean favorite;

    public Station(String name, String market, String genre, String streamURL, Boolean favorite) {
        this.name = name;
        this.market = market;
        this.genre = genre;
        this.streamURL = streamURL;
        this.favorite = favorite;
    }

    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public String getStreamURL() {
        return streamURL;
    }
}
