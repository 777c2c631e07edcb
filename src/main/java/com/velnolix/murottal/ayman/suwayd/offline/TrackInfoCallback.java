/*
 * Keeps the screen and the track a track-info lookup was started for, so the result can be applied
 * to them when it arrives.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * Closes the progress dialog, fills the owner's track info fields from the item and the looked-up
 * info, then shows the track info dialog.
 */
final class TrackInfoCallback
                implements TrackInfoListener {

    final Audio503176 owner;
    final AudioItem     item;

    TrackInfoCallback(Audio503176 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio503176.GETTING_TRACK_INFO_DIALOG_ID);
        Audio503176.stopTitleBlink(owner);
        owner.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings, so the dialog shows nothing
        // left from an earlier track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared whether or not info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The adapter is refreshed and the showing flag set before the dialog opens.
        Audio503176.refreshPlaylistAdapter(owner);
        owner.showingTrackInfo = true;
        Audio503176.showRefreshAction(owner);
        owner.showDialog(Audio503176.TRACK_INFO_DIALOG_ID);
    }

}
