package com.garvalix.mp3.offline.sheikh.saud.shuraim;

/**
 * Track info callback bound to one item; results go back to the owner.
 */
final class Audio452962StreamInfoListener implements TrackInfoLoader.Listener

 {

	final Audio452962 owner;
    final AudioItem item;

	Audio452962StreamInfoListener(Audio452962 audioService, AudioItem item) {

		super();

		owner = audioService;
        this.item = item;

	}

	@Override
	public final void onError( String html, int resId ) {

		// Only results -3 and -1 keep the response HTML on the owner; other codes are ignored.
		if ( resId == -3 || resId == -1 ) {

			owner.lastBadHtml = html;

		}

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

        owner.showTrackInfo(item, trackInfo);

	}

 }
