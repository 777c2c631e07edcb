package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * Gives the same result as TrackInfoCallback with null info: only title and description are filled
 * before dialog 2 is shown.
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
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }

}
