package com.garvalix.mp3.offline.sheikh.saud.shuraim;

@SuppressWarnings("all")
final class Audio454339StreamInfoListener implements TrackInfoLoader.Listener {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}

	@Override
    public final void onError(String badHtml, int error) {
		// Only error codes -3 and -1 keep the HTML on lastBadHtml. Other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				this.audio.lastBadHtml = badHtml;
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
