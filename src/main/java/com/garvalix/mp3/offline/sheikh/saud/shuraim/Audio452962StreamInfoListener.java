/*
 * Looks up track info for one item on behalf of Audio452962. A result is passed to the owner's
 * showTrackInfo along with the bound item. An error only stores its url, and only for the two
 * listed codes.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

/**
 * Track info callback bound to one item; results go back to the owner.
 */
final class Audio452962StreamInfoListener implements TrackInfoLoader.Listener

 {

	final Audio452962 owner;
    final AudioItem item;

	Audio452962StreamInfoListener(Audio452962 activity, AudioItem item) {

		super();

		owner = activity;
        this.item = item;

	}

	@Override
	public final void onError( String url, int code ) {

		// Only UNREADABLE and NO_STATUS_PAGE keep the url on the owner; other codes are ignored.
		if ( code == TrackInfoLoader.UNREADABLE || code == TrackInfoLoader.NO_STATUS_PAGE ) {

			owner.lastFailedUrl = url;

		}

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

        // No dialog is touched here; the owner gets both the item and the result.
        owner.showTrackInfo(item, trackInfo);

	}

 }
