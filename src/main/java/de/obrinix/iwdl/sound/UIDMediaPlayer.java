/*
 * Extends MediaPlayer with a per-instance id and a stored request parameter string. It passes
 * prepare and completion events on to listeners that receive this subclass itself. The constructor
 * registers the instance as its own platform listener, so callers set the typed listeners below
 * instead.
 */
package de.obrinix.iwdl.sound;

import android.media.MediaPlayer;

import java.util.Date;

public class UIDMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private String uid;
    private String requestParameterString;
    private OnCompletionListener onCompletionListener;
    private OnPreparedListener onPreparedListener;

    public interface OnCompletionListener {
        public abstract void onCompletion(UIDMediaPlayer mp);
    }

    public interface OnPreparedListener {
        public abstract void onPrepared(UIDMediaPlayer mp);
    }

    public UIDMediaPlayer() {

        super();

        super.setOnPreparedListener(this);
        super.setOnCompletionListener(this);

        // The sum is a double, so String.valueOf prints it in scientific notation. The random
        // fraction makes two players created in the same millisecond unlikely to share an id.
        this.uid = String.valueOf(new Date().getTime() + Math.random());
    }

    public String getUID() {

        return this.uid;
    }


    public String getRequestParameterString() {

        return this.requestParameterString;
    }

    public void setRequestParameterString(String requestParameterString) {

        this.requestParameterString = requestParameterString;
    }

    /**
     * Overloads rather than overrides the platform setter, so callers get the wrapper-typed
     * callback while this instance stays the registered platform listener.
     */
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {

        this.onCompletionListener = onCompletionListener;
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {

        this.onPreparedListener = onPreparedListener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        if (this.onPreparedListener != null) {

            this.onPreparedListener.onPrepared(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (this.onCompletionListener != null) {

            this.onCompletionListener.onCompletion(this);
        }
    }
}
