/*
 * Stand-in for the audio player. Playing sound is the device's part and is not done here: this
 * screen takes the callers' extras, shows the title and the source, and a play/pause toggle that
 * only keeps the state. No caller reads a result back from it.
 */
package com.ralrano.model.media;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GeneralTools;

/**
 * Extras: "video_url" (the recording's URL), "update_ratio_able", "save_history_play" and
 * "only_mp3".
 */
public class ActivityAudioPlayer extends BaseActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mPlayBtn;
    private boolean mPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_media_player_pager);

        String audioUrl = getIntent().getStringExtra("video_url");

        mBackBtn = (ImageView) findViewById(R.id.media_player_back);
        mPlayBtn = (TextView) findViewById(R.id.media_player_play);
        TextView title = (TextView) findViewById(R.id.media_player_title);
        TextView source = (TextView) findViewById(R.id.media_player_source);
        // The layout is shared with the video player, which has a cover. Audio has none, so the
        // cover is made invisible while still taking its space.
        findViewById(R.id.media_player_cover).setVisibility(View.INVISIBLE);

        // The title is the URL's last path part without its query: ".../talks/intro.mp3?t=1" shows
        // "intro.mp3".
        title.setText(ActivityVideoPlayer.fileName(audioUrl));
        source.setText(audioUrl == null ? "" : audioUrl);

        mBackBtn.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
        // With a URL the toggle opens on its pause label, as if already playing. Without one it
        // shows play.
        setPlaying(!GeneralTools.isEmpty(audioUrl));
    }

    private void setPlaying(boolean playing) {
        mPlaying = playing;
        // The label names the action the next press takes, so it always reads the opposite of
        // mPlaying.
        mPlayBtn.setText(playing ? R.string.model_player_pause : R.string.model_player_play);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        } else if (v == mPlayBtn) {
            setPlaying(!mPlaying);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always resets the toggle to play, so coming back shows the play
        // label.
        setPlaying(false);
    }
}
