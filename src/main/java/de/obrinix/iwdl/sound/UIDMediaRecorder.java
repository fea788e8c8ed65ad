/*
 * A MediaRecorder with an id taken from its creation millisecond; recorders made in the same
 * millisecond share it.
 */
package de.obrinix.iwdl.sound;

import android.media.MediaRecorder;

public class UIDMediaRecorder extends MediaRecorder {

    private String uid;

    public UIDMediaRecorder() {

        super();

        this.uid = String.valueOf(System.currentTimeMillis());
    }

    public String getUID() {

        return uid;
    }

}
