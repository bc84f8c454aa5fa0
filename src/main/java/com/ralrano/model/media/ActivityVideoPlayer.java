/*
 * Stand-in for the video player. Decoding and showing video is the device's part and is not done
 * here: this screen takes the callers' extras, shows the title, the cover and the source, and a
 * play/pause toggle that only keeps the state. No caller reads a result back from it.
 */
package com.ralrano.model.media;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.share.ShareModel;

/**
 * Extras: "video_url" (network URL or local path), "play_type" ("network", "local", "1" local
 * file, "2" stream), "update_ratio_able", "share_able", "notice_id", "share_entity" (ShareModel),
 * "id", "urlID", "current_ratio", "from_record", "big_cover", "should_encrypt_video".
 */
public class ActivityVideoPlayer extends BaseActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mPlayBtn;
    private boolean mPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_media_player_pager);

        // A launch without extras reads from an empty bundle, so every extra is null and the
        // screen still opens.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        String videoUrl = extras.getString("video_url");
        String playType = extras.getString("play_type");
        String bigCover = extras.getString("big_cover");
        ShareModel model = (ShareModel) extras.getSerializable("share_entity");

        mBackBtn = (ImageView) findViewById(R.id.media_player_back);
        mPlayBtn = (TextView) findViewById(R.id.media_player_play);
        TextView title = (TextView) findViewById(R.id.media_player_title);
        TextView source = (TextView) findViewById(R.id.media_player_source);
        ImageView cover = (ImageView) findViewById(R.id.media_player_cover);

        // The title is the shared entity's title when there is one, else the file name.
        String name = model != null ? model.getTitle() : null;
        if (GeneralTools.isEmpty(name)) {
            name = fileName(videoUrl);
        }
        title.setText(name);
        source.setText((playType == null ? "" : playType + ": ") + (videoUrl == null ? "" : videoUrl));
        // A cover given as the literal text "null" counts as no cover, and the cover view then
        // keeps what the layout gives it.
        if (!GeneralTools.isEmpty(bigCover) && !"null".equals(bigCover)) {
            MPSImageLoader.showHttpImage(bigCover, cover);
        }

        mBackBtn.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
        // A player starts playing as soon as it opens.
        setPlaying(!GeneralTools.isEmpty(videoUrl));
    }

    static String fileName(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private void setPlaying(boolean playing) {
        // mPlaying and the button label always change together, and the label shows the action the
        // next press will take.
        mPlaying = playing;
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
        // Pausing always puts the toggle back to play, whatever its state was.
        setPlaying(false);
    }
}
