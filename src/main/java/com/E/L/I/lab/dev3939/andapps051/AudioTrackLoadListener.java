package com.E.L.I.lab.dev3939.andapps051;

final class AudioTrackLoadListener implements
        com.E.L.I.lab.dev3939.andapps051.MetadataLoadTask.Callback {

    final Audio531217 activity;

    final AudioItem itm;

    AudioTrackLoadListener(Audio531217 activity, AudioItem item) {
        this.activity = activity;
        this.itm = item;
    }

    @Override
    public final void onLoaded(com.E.L.I.lab.dev3939.andapps051.ShoutcastInfo info) {
        Audio531217.access$3300(this.activity, this.itm, info);
    }

    @Override
    public final void onLoadFailed(String message, int code) {
        // Only codes -1 and -3 record the message; any other failure code is ignored.
        switch (code) {
            case -1:
            case -3:
                this.activity.errorMessage = message;
                break;
        }
    }

}
