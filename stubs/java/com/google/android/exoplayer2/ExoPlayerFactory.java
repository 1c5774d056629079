// Stand-in for com.google.android.exoplayer2.ExoPlayerFactory (gone from the served ExoPlayer 2.14.2): builds the player with SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.app.ActivityThread;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    // The old call takes no Context; 2.14 needs one, and the player only keeps the application's.
    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer.Builder(ActivityThread.currentApplication(), renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
    }
}
