/*
 * Shows the second registration step, where the user picks one position from a JSON list held in a
 * string constant and adds it to the RegisterEntity received from MPSRegisterPager. onCreate binds
 * the views and reads the entity from the intent, then getNetData parses the string and posts
 * UI_FRESH, so initUIData builds one tile per position and stores the list's parent id. The next
 * button requires a selected position and forwards the entity, under the same REGISTER_DATA key,
 * to MPSRegisterSubmitPager.
 */
package com.ralrano.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gikoomlp.phone.entity.RegisterEntity;
import com.android.gikoomlp.phone.entity.RegisterEntity.PositionInfo;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二级页面--职位信息
 * */
@SuppressLint("HandlerLeak")
public class MPSRegisterPositionPager extends Activity implements
		View.OnClickListener {
	/**
	 * Also used as the key when obtaining mRequestHelper from AppConfig.
	 */
	public static final String TAG = MPSRegisterPositionPager.class
			.getSimpleName();
	/**
	 * Set to the running instance in initView.
	 */
	public static Activity ths;

	/**
	 * 职位数据源
	 */
	 private String mStringData =
	 "{'id':587,'children':[{'id':1796,'name_en':'Sales','name':'Sales','name_cn':'销售'},"
	 +"{'id':1797,'name_en':'Customer service','name':'Customer service','name_cn':'售后服务'},"
	 +"{'id':1798,'name_en':'Technical support','name':'Technical support','name_cn':'售后技术'},"
	 +"{'id':1799,'name_en':'Other','name':'Other','name_cn':'其他'}],'name':'Position'},'code':0}";

	/** 返回键 */
	private TextView mRegisterBack;
	/** 下一级 */
	private TextView mRegisterNext;

	/**
	 * Only message code this page's handler handles; posted once by getNetData.
	 */
	private static final int UI_FRESH = 0; // 用于数据填充

	private boolean isChinese;// 判断是否为中文状态
	/**
	 * Its id is stored as the parent id and its children become the position tiles.
	 */
	private JSONObject mPositionData; // 转换后的Json格式的数据源
	private LayoutInflater mInflater; // 获得填充技能
	private LinearLayout mPositionLL; // 承继本页的大容器
	/**
	 * Taken from the starting intent; the position choice and parent id are added to it.
	 */
	private RegisterEntity mRegisterEntity; // 在該頁要保留的數據實例

	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_position_pager);
		// initView must run first, because the UI_FRESH message reads mRegisterEntity, mInflater
		// and mPositionLL.
		initView();
		getNetData();
	}

	/**
	 * Handler
	 */
	Handler handler = new Handler() {

		// The Handler is built during field setup on the activity's thread, so the build runs
		// there.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UI_FRESH:
				initUIData();
				break;
			}
		};

	};

	// 根据数据,进行动态的选择ui信息
	protected void initUIData() {
		final List<PositionInfo> positionInfos = new ArrayList<PositionInfo>();

		// The root must carry a children array, since its length is read without a null check.
		final JSONArray positionArray = mPositionData.optJSONArray("children");

		// 记住父级的ID，用于最后的网络传送时候的格式需要
		mRegisterEntity.setPositionParentID(mPositionData.optString("id"));

		// Kept parallel to positionInfos by index, so any tile's click handler can reset every
		// tile.
		final RelativeLayout[] positionBgs = new RelativeLayout[positionArray
				.length()];
		final ImageView[] positionCheckImgs = new ImageView[positionArray
				.length()];

		// Clears earlier tiles so a repeated build does not stack duplicates.
		mPositionLL.removeAllViews();
		for (int i = 0; i < positionArray.length(); i++) {
			// Each tile gets its own entry, empty and unchecked until clicked.
			final PositionInfo positionInfo = (new RegisterEntity()).new PositionInfo();
			final JSONObject orgObject = positionArray.optJSONObject(i);

			final RelativeLayout positionItem = (RelativeLayout) mInflater
					.inflate(R.layout.register_market_item, null);
			final TextView orgTextView = (TextView) positionItem
					.findViewById(R.id.register_market_txt);
			final ImageView positionCheckImg = (ImageView) positionItem
					.findViewById(R.id.market_check_img);

			positionBgs[i] = positionItem;
			positionCheckImgs[i] = positionCheckImg;

			mPositionLL.addView(positionItem);
			positionInfos.add(positionInfo);

			if (isChinese) {
				orgTextView.setText(orgObject.optString("name_cn"));
			} else {
				orgTextView.setText(orgObject.optString("name_en"));
			}

			positionItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Single selection: every position is reset, and an empty name with id 0 is
					// what onClick reads as not selected.
					for (int j = 0; j < positionInfos.size(); j++) {
						PositionInfo temp = positionInfos.get(j);
						temp.setPositionChecked(false);
						temp.setPositionName("");
						temp.setPositionId(0);

						positionBgs[j]
								.setBackgroundResource(R.drawable.vw_style_nomal);
						positionCheckImgs[j].setVisibility(View.GONE);
					}

					// This entry was just cleared, so the toggle always ends checked, and tapping
					// a selected tile keeps it selected.
					positionInfo.setPositionChecked(positionInfo.isPositionChecked() ? false
							: true);
					if (positionInfo.isPositionChecked()) {
						positionCheckImg.setVisibility(View.VISIBLE);
						if (isChinese) {
							positionInfo.setPositionName(orgObject
									.optString("name_cn"));
						} else {
							positionInfo.setPositionName(orgObject
									.optString("name_en"));
						}
						// The id is read as an int, while the parent id was stored as a string.
						positionInfo.setPositionId(orgObject.optInt("id"));
					} else {
						positionCheckImg.setVisibility(View.GONE);
					}

					int bgRes = positionInfo.isPositionChecked() ? R.drawable.vw_style_checked
							: R.drawable.vw_style_nomal;

					positionItem.setBackgroundResource(bgRes);

				}
			});
		}
		// Gives the entity the same objects the handlers change, so onClick sees the current
		// choice.
		mRegisterEntity.setPositionInfos(null);
		mRegisterEntity.setPositionInfos(positionInfos);

	}

	/**
	 * 提取数据源，并且将其解析
	 */
	private void getNetData() {
		try {
			// The string uses single quotes, which the org.json parser accepts.
			mPositionData = new JSONObject(mStringData);
			Trace.i("reg", "the register position pager data == " + mPositionData);
			handler.sendEmptyMessage(UI_FRESH);
		} catch (JSONException e) {
			// On a parse failure no message is posted and no tiles are built.
			e.printStackTrace();
		}

	}

	/**
	 * 初始化views
	 */
	private void initView() {
		ths = this;
		mPositionLL = (LinearLayout) findViewById(R.id.position_ll);
		mRegisterBack = (TextView) findViewById(R.id.register_back);
		mRegisterBack.setOnClickListener(this);
		mRegisterNext = (TextView) findViewById(R.id.register_next);
		mRegisterNext.setOnClickListener(this);

		isChinese = GeneralTools.isZhLanguage(MPSRegisterPositionPager.this);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mInflater = LayoutInflater.from(MPSRegisterPositionPager.this);
		// The page must be started with extras holding REGISTER_DATA, as MPSRegisterPager does.
		mRegisterEntity = (RegisterEntity) this.getIntent().getExtras()
				.getSerializable(MPSRegisterPager.REGISTER_DATA);
		// Cancelling the wait dialog cancels the request held by mRequestHelper.
		mDialog = new MPSWaitDialog(MPSRegisterPositionPager.this,
				R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});

	}

	/**
	 * 监听函数
	 */
	@Override
	public void onClick(View v) {
		// Finishes this page, returning to the market and organization page with its choices still
		// shown.
		if (mRegisterBack == v) {
			finish();
		} else if (mRegisterNext == v) {

			boolean ifPositionChecked = false;
			// Depends on initUIData having set the position list.
			List<PositionInfo> positionInfos = mRegisterEntity
					.getPositionInfos();
			for (int i = 0; i < positionInfos.size(); i++) {
				PositionInfo positionInfo = positionInfos.get(i);
				String positionName = positionInfo.getPositionName();
				Trace.i("reg", "the position name == " + positionName);
				// Selection is found by a non-empty name rather than the checked flag.
				if (TextUtils.isEmpty(positionName) || "".equals(positionName)) {
					continue;
				} else {
					ifPositionChecked = true;
				}
			}
			// Shows an info message and stays on this page until a position is chosen.
			if (!ifPositionChecked) {
				MsgHelper.createSimpleMsg(MPSRegisterPositionPager.this,
						ralrano.core.R.string.register_position_none,
						AppMsg.STYLE_INFO).show();
				return;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Same key as the previous page, so the submit page can read the entity the same way.
			bundle.putSerializable(MPSRegisterPager.REGISTER_DATA,
					mRegisterEntity);
			intent.putExtras(bundle);
			intent.setClass(MPSRegisterPositionPager.this,
					MPSRegisterSubmitPager.class);
			startActivity(intent);
		}
	}
}
