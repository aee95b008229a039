/*
 * Serializable state of one cached url: where its file is, whether it is cached, and its download
 * progress and status.
 */
package com.ixbeto.faresabadquranmp3full;

import java.io.Serializable;

/**
 * One url in the audio cache.
 */
public final class CacheItem implements Serializable {

    /**
     * Fixed, so maps saved to file stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The cached file, once the item is cached */
    String path = "";
    /** Where the file is downloaded to */
    String tempPath = "";
    boolean cached;
    int progress;
    Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
