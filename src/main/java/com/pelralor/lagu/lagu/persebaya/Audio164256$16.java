package com.pelralor.lagu.lagu.persebaya;

/**
 * Download listener for one track that forwards the finished result to the activity's track-info
 * display.
 */
final class Audio164256$16 implements Downloader.DownloadListener {
	final Audio164256 activity;
	final AudioItem item;
	
	Audio164256$16(Audio164256 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audio164256.showTrackInfo(activity, item, result);
	}
	
	@Override
	public final void onDownloadStatus(String html, int responseCode) {
		switch (responseCode) {
			// Only codes -3 and -1 keep the returned HTML on the activity; other codes leave
			// lastBadHtml as it was.
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
