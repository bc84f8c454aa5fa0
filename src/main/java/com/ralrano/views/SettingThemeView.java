/*
 * Builds the theme picker screen, with a back button and three theme buttons, inside this
 * RelativeLayout. Picking a button marks it as the one in use and saves its index under theme_id.
 * The index is then pushed to up to five theme listeners held in static holders on other classes.
 * Back clicks go to the host listener set through setOnThemeComponentClickListener.
 */
package com.ralrano.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.home.MPSGEIPager;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.main.MPSSlideMenuFragment;
import com.ralrano.model.zhiliao.MPSZhiLiaoSearchPager;
import com.ralrano.utils.Preferences;

public class SettingThemeView extends RelativeLayout implements View.OnClickListener{
    public interface OnThemeComponentClickListener{
        void onBackClick();
    }

    private OnThemeComponentClickListener mListener;

    public void setOnThemeComponentClickListener( OnThemeComponentClickListener listener ){
        mListener = listener;
    }

    private Context     mContext;
    private ImageView   mTitleLeftBtn;
    private TextView    mTitleCenterText;
    private TextView    mDefaultBtn;
    private TextView    mXuanZangBtn;
    private TextView    mPureBtn;

    /**
     * Chains to the three-argument constructor, which already stores the context and inflates the
     * layout.
     */
    public SettingThemeView( Context context ){
        this( context, null );
        mContext = context;
    }

    public SettingThemeView( Context context, AttributeSet attrs ){
        this( context, attrs, 0 );
        mContext = context;
    }

    /**
     * mContext is assigned before initView, and setSelected later reads strings through it.
     */
    public SettingThemeView( Context context, AttributeSet attrs, int defStyle ){
        super( context, attrs, defStyle );

        mContext = context;
        initView( context );
    }

    private void initView( Context context ){
        LayoutInflater layoutInflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        layoutInflater.inflate( R.layout.v4_setting_theme, this, true );

        mTitleLeftBtn = ( ImageView )findViewById( R.id.setting_theme_title_leftbtn );
        mTitleCenterText = ( TextView )findViewById( R.id.setting_theme_title_centertext );
        mDefaultBtn = ( TextView )findViewById( R.id.setting_theme_default_statu );
        mXuanZangBtn = ( TextView )findViewById( R.id.setting_theme_xuanzang_statu );
        mPureBtn =( TextView )findViewById( R.id.setting_theme_pure_statu );

        mTitleCenterText.setText(ralrano.core.R.string.setting_selete_subject);
        mTitleLeftBtn.setOnClickListener( this );
        mDefaultBtn.setOnClickListener( this );
        mXuanZangBtn.setOnClickListener( this );
        mPureBtn.setOnClickListener( this );
    }

    @Override
    public void onClick( View v ) {
        if( v == mTitleLeftBtn ){
            if( mListener != null ){
                mListener.onBackClick( );
            }
        }else if( v == mDefaultBtn || v == mXuanZangBtn || v == mPureBtn ){
            setSelected( v );
        }
    }

    /**
     * Selection is exclusive: each button's selected state and label come from whether it is the
     * clicked view. For example, clicking the pure button selects it with the using text and
     * resets the other two to the use text.
     */
    private void setSelected( View view ){
        mDefaultBtn.setSelected(view == mDefaultBtn);
        mXuanZangBtn.setSelected( view == mXuanZangBtn);
        mPureBtn.setSelected( view == mPureBtn);

        mDefaultBtn.setText(view == mDefaultBtn ? mContext.getString(ralrano.core.R.string.setting_subject_using) : mContext.getString(ralrano.core.R.string.setting_subject_use));
        mXuanZangBtn.setText(view == mXuanZangBtn ? mContext.getString(ralrano.core.R.string.setting_subject_using) : mContext.getString(ralrano.core.R.string.setting_subject_use));
        mPureBtn.setText(view == mPureBtn ? mContext.getString(ralrano.core.R.string.setting_subject_using): mContext.getString(ralrano.core.R.string.setting_subject_use) );
        // The index mapping is default 0, xuanzang 1, pure 2, and the value is saved before any
        // listener is told.
        int theme = 0;

        if(view == mDefaultBtn){
            theme = 0;
            Preferences.putInt("theme_id", theme);
        }else if(view == mXuanZangBtn){
            theme = 1;
            Preferences.putInt("theme_id", theme);
        } else if(view == mPureBtn){
            theme = 2;
            Preferences.putInt("theme_id", theme);
        }

        // Each holder may return null, so every call is null-checked and skipped in that case. The
        // returned object is cast to OnThemeChangeListener before onThemeChanged receives the same
        // index that was saved.
        OnThemeChangeListener listener;

        listener = (OnThemeChangeListener) MPSMainPager.listeners.getListener();
        if(listener != null){
            listener.onThemeChanged(theme);
        }

        listener = (OnThemeChangeListener) MPSSlideMenuFragment.listeners.getListener();
        if (listener != null){
            listener.onThemeChanged(theme);
        }

        listener = (OnThemeChangeListener) MPSHomeSearchPager.listeners.getListener();
        if (listener != null){
            listener.onThemeChanged(theme);
        }

        listener = (OnThemeChangeListener) MPSGEIPager.listeners.getListener();
        if(listener != null){
            listener.onThemeChanged(theme);
        }

        listener = (OnThemeChangeListener) MPSZhiLiaoSearchPager.listeners.getListener();
        if(listener != null){
            listener.onThemeChanged(theme);
        }
    }
}
