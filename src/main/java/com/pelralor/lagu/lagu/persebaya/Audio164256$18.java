package com.pelralor.lagu.lagu.persebaya;

/**
 * Shows dialog 2 for the item with only its title and description, every lookup field blank.
 */
final class Audio164256$18 implements Runnable {
	final Audio164256 activity;
	final AudioItem item;
	
	Audio164256$18(Audio164256 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio164256.clearTrackInfo(activity);
		Audio164256.prepareTrackInfoView(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio164256.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
