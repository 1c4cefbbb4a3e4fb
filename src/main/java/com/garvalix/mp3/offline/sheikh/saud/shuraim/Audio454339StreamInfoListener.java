/*
 * Track info callback for one item of Audio454339. A result is handed on to the owner, and some
 * errors store their url.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

final class Audio454339StreamInfoListener implements TrackInfoLoader.Listener {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The bound item goes along so the owner knows which track the info is for.
		this.audio.showTrackInfo(this.item, trackInfo);
	}

	@Override
    public final void onError(String url, int error) {
		// Only UNREADABLE and NO_STATUS_PAGE keep the URL on lastFailedUrl. Other codes are ignored.
		switch (error) {
			case TrackInfoLoader.UNREADABLE:
			case TrackInfoLoader.NO_STATUS_PAGE:
				this.audio.lastFailedUrl = url;
				break;
		}
    }

	final Audio454339 audio;
	final AudioItem item;

	Audio454339StreamInfoListener(Audio454339 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

}
