package com.quarotor.branded.model;

import java.util.Date;

/**
 * What the player screen and analytics read of a podcast episode.
 */
public interface GenericPodcast {

    String getImageURL();

    Date getDate();

    /**
     * Analytics sends only the title and the show of a podcast.
     */
    String getTitle();

    String getShow();
}
