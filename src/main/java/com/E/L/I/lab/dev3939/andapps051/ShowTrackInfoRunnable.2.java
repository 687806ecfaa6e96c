package com.E.L.I.lab.dev3939.andapps051;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio174615 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio174615 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio174615.clearTrackInfo(outer);
        Audio174615.prepareInfoDialog(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.year = "";
        outer.shoutcast = "";
        outer.description = item.description;
        Audio174615.refreshTrackViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
