package com.pelralor.lagu.lagu.persebaya;

final class Audio164256$17 implements TrackInfoListener {
	final Audio164256 activity;
	final AudioItem item;
	
	Audio164256$17(Audio164256 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Swaps dialog 3 for dialog 2; the track title and description always come from the item, the
	 * other fields from trackInfo.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio164256.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio164256.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio164256.prepareTrackInfoView(activity);
		activity.showDialog(2);
	}
}
