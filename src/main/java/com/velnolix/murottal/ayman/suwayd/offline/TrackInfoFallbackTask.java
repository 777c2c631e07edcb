package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * Gives the same result as TrackInfoCallback with null info: only title and description are filled
 * before the track info dialog is shown.
 */
final class TrackInfoFallbackTask
                implements Runnable {

    final Audio503176 owner;
    final AudioItem     item;

    TrackInfoFallbackTask(Audio503176 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio503176.GETTING_TRACK_INFO_DIALOG_ID);
        Audio503176.stopTitleBlink(owner);
        Audio503176.showRefreshAction(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio503176.refreshPlaylistAdapter(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio503176.TRACK_INFO_DIALOG_ID);
    }

}
