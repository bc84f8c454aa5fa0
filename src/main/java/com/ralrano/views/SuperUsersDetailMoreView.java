/*
 * Shows a full-screen popup with edit, delete and cancel actions over a dimmed backdrop. The
 * constructor stores the listener, configures the window, then wires each action and the backdrop
 * to onClick. For edit and delete, onClick dismisses the popup first and only then calls the
 * listener.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

/**
 * 用户详情更多操作弹窗(编辑、删除)
 * 
 */
public class SuperUsersDetailMoreView extends PopupWindow implements OnClickListener{
	
	private Context mContext;
	private TextView deleteTv, editTv, cancelTv;
	
	/**
	 * May be null; onClick checks it before each callback, so a null listener turns edit and
	 * delete into plain dismiss actions.
	 */
	private OnItemSelectedListener mListener;
	
	public interface OnItemSelectedListener {
		public void delete();
		
		public void edit();
	}
	
	/**
	 * initPopWindow must run before initViews, because initViews looks up the buttons inside the
	 * content view that initPopWindow installs.
	 */
	public SuperUsersDetailMoreView(Context context, OnItemSelectedListener listener){
		super(context);
		this.mContext = context;
		this.mListener = listener;
		
		initPopWindow();
		initViews();
	}
	
	private void initPopWindow(){
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.v4_popupwindow_user_detaile_more, null);
		setContentView(contentView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
        setAnimationStyle(R.style.AddUserAndGroupAnimator);
        update();
	}
	
	private void initViews(){
		deleteTv=(TextView) getContentView().findViewById(R.id.delete);
		editTv=(TextView) getContentView().findViewById(R.id.edit_group);
		cancelTv=(TextView) getContentView().findViewById(R.id.cancel);
		
		deleteTv.setOnClickListener(this);
		editTv.setOnClickListener(this);
		cancelTv.setOnClickListener(this);
		// The content view fills the window, so a tap anywhere outside the three TextViews lands
		// here and dismisses the popup the same way cancel does.
		getContentView().setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Matches by view identity against the stored references, not by id.
		if(v==editTv){
			dismiss();
			if(mListener != null) mListener.edit();
		}else if(v==deleteTv){
			dismiss();
			if(mListener != null) mListener.delete();
		}else if(v==cancelTv){
			dismiss();
		}else if(v==getContentView()){
			dismiss();
		}
	}
}
