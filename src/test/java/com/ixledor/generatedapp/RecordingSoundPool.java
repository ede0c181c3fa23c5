package com.ixledor.generatedapp;

import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Robolectric's SoundPool shadow, which stands in for the device's audio, made to also keep the
 * paths that were loaded and the streams that were stopped.
 */
@Implements(SoundPool.class)
public class RecordingSoundPool extends ShadowSoundPool {
    static volatile RecordingSoundPool latest;

    final List<String> loadedPaths = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> stoppedStreams = Collections.synchronizedList(new ArrayList<>());

    @Override
    @Implementation
    protected int load(String path, int priority) {
        int id = super.load(path, priority);
        loadedPaths.add(path);
        return id;
    }

    @Override
    @Implementation
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        latest = this;
        super.setOnLoadCompleteListener(listener);
    }

    @Implementation
    protected void stop(int streamId) {
        stoppedStreams.add(streamId);
    }
}
