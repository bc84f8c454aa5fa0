/*
 * Shows the first registration step, where the user picks one market and then one organization
 * from a two-level JSON tree held in a string constant. onCreate binds the views, then getNetData
 * parses the string and posts UI_FRESH, so initUIdata builds one tile per market. Tapping a market
 * tile rebuilds the organization tiles through InitOrgList and may slide the layout, with VIEW_UP
 * or VIEW_DOWN messages sent 700 ms later. Both pickers write into the shared RegisterEntity,
 * which onClick checks before passing it to MPSRegisterPositionPager under REGISTER_DATA.
 */
package com.ralrano.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gikoomlp.phone.entity.RegisterEntity;
import com.android.gikoomlp.phone.entity.RegisterEntity.MarketInfo;
import com.android.gikoomlp.phone.entity.RegisterEntity.OrgInfo;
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
 * 一级页面注册界面
 * */
@SuppressLint("HandlerLeak")
public class MPSRegisterPager extends Activity implements View.OnClickListener {
	/**
	 * Also used as the key when obtaining mRequestHelper from AppConfig.
	 */
	public static final String TAG = MPSRegisterPager.class.getSimpleName();
	/**
	 * Set to the running instance in initViews.
	 */
	public static Activity ths;

	/**
	 * 测试数据
	 */
	private String mStringData = "{'id':23507,'children':[{'id':24877,'children':[{'id':24879,'name_en':'FAW-VW','name':'一汽-大众','name_cn':'一汽-大众'},{'id':24880,'name_en':'SVW','name':'上海大众','name_cn':'上海大众'},{'id':24881,'name_en':'VGIC','name':'大众进口汽车','name_cn':'大众进口汽车'}],'name_cn':'中国市场','name_en':'China market','name':'China market'},{'id':24878,'children':[{'id':24882,'name_en':'Hong Kong/Macau','name':'Hong Kong/Macau','name_cn':'Hong Kong/Macau'},{'id':24883,'name_en':'Taiwan','name':'Taiwan','name_cn':'Taiwan'},{'id':24884,'name_en':'Singapore/Brunei','name':'Singapore/Brunei','name_cn':'Singapore/Brunei'},{'id':24887,'name_en':'Malaysia','name':'Malaysia','name_cn':'Malaysia'},{'id':24888,'name_en':'Philippines','name':'Philippines','name_cn':'Philippines'},{'id':24889,'name_en':'Indonesia','name':'Indonesia','name_cn':'Indonesia'}],'name_cn':'ASEAN市场','name_en':'ASEAN market','name':'ASEAN market'}],'name':'大众集团'}";

	/**
	 * 由原生页创建即将到下一个页面的entity实体
	 **/
	public static final String REGISTER_DATA = "register_string";

	private TextView mRegisterBack;// 返回
	private TextView mRegisterNext;// 进入职位选择页
	/**
	 * Created in initViews; its market and organization lists are replaced on each rebuild, and it
	 * is put into the intent for the next page.
	 */
	private RegisterEntity mRegisterEntity; // 记住数据的实体

	/**
	 * What codes handled by handler; UI_FRESH is posted by getNetData, the other two by the market
	 * click handler after a 700 ms delay.
	 */
	private static final int UI_FRESH = 0; // 填充信息
	private static final int VIEW_UP = 1;// 视图上移
	private static final int VIEW_DOWN = 2;// 视图下移

	/**
	 * Chooses whether labels and stored names come from name_cn or name_en.
	 */
	private boolean isChinese;// 中文标志位
	private LayoutInflater mInflater;// 布局技能
	/**
	 * Root object whose children are markets; each market's children are organizations.
	 */
	private JSONObject mOrgData;// 解析后的组织数据

	/**
	 * 市场与组织列表的父容器
	 */
	private LinearLayout mMarketLL;// 市场
	private LinearLayout mOrgLL;// 组织机构

	private View mHeadView;
	private View mAnimRl;
	/**
	 * Screen Y of mAnimRl, recorded just before a non-China market slides it up, and reused to
	 * slide it back.
	 */
	private int mWPosition;

	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	private TextView mTextOrgTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mps_register_pager);
		initViews();
		// initViews must run first, because the UI_FRESH message posted here reads mMarketLL,
		// mInflater and mRegisterEntity.
		getNetData();
	}

	/**
	 * Cleared when a non-China market is tapped; the China branch only slides the view back once
	 * this is false.
	 */
	private boolean mFirstClick = true;
	/**
	 * Handler
	 */
	Handler handler = new Handler() {

		// The Handler is built during field setup on the activity's thread, so these UI changes
		// run there.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UI_FRESH:
				initUIdata();
				break;
			case VIEW_UP:
				// Once the slide is done, the header is removed and the organization list is made
				// to fill its frame.
				mHeadView.setVisibility(View.GONE);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				mOrgLL.setLayoutParams(params);
				break;
			case VIEW_DOWN:
				// Shows the header again; the match-parent layout params set on mOrgLL by VIEW_UP
				// are left as they are.
				mHeadView.setVisibility(View.VISIBLE);
				break;
			}
		}

	};

	// 根据数据,进行动态的选择ui信息
	protected void initUIdata() {
		// Clears earlier tiles so a repeated build does not stack duplicates.
		mMarketLL.removeAllViews();
		// 集团（组织）的数据
		List<MarketInfo> marketInfos = new ArrayList<MarketInfo>();
		// The root must carry a children array, since its length is read without a null check
		// below.
		JSONArray marketArray = mOrgData.optJSONArray("children");

		// Kept parallel to marketInfos by index, so any tile's click handler can reset every tile.
		final RelativeLayout[] marketBgs = new RelativeLayout[marketArray
				.length()];
		final ImageView[] marketCheckImgs = new ImageView[marketArray.length()];

		for (int i = 0; i < marketArray.length(); i++) {
			// 中国市场，东南亚市场等的数据
			// 每一个JSONObject代表着一个中国市场，当然，也是一个机构
			final MarketInfo marketInfo = (new RegisterEntity()).new MarketInfo();
			final JSONObject itemObject = marketArray.optJSONObject(i);

			final RelativeLayout marketItem = (RelativeLayout) mInflater
					.inflate(R.layout.register_market_item1, null);
			View frameLL = marketItem.findViewById(R.id.frame_ll);
			final TextView marketTextView = (TextView) marketItem
					.findViewById(R.id.register_market_txt);
			final ImageView marketCheckImg = (ImageView) marketItem
					.findViewById(R.id.market_check_img);

			marketBgs[i] = marketItem;
			marketCheckImgs[i] = marketCheckImg;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameLL
					.getLayoutParams();
			DisplayMetrics dm = getResources().getDisplayMetrics();

			// Each tile takes half the width less a 74 px margin, e.g. a 1080 px screen gives
			// (1080 - 74) / 2 = 503 px, and the full screen height.
			params.width = (dm.widthPixels - 74) / 2;
			params.height = dm.heightPixels;
			frameLL.setLayoutParams(params);
			mMarketLL.addView(marketItem);

			if (isChinese) {
				marketTextView.setText(itemObject.optString("name_cn"));
			} else {
				marketTextView.setText(itemObject.optString("name_en"));
			}

			// Entries start empty; only a click fills in name and id.
			marketInfos.add(marketInfo);

			marketItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mTextOrgTip.setVisibility(View.VISIBLE);
					// The China branch is chosen by the Chinese name, whatever the device
					// language.
					if ("中国市场".equals(itemObject.optString("name_cn"))) {
						// Because of this early return, tapping a market that is already selected
						// changes nothing.
						if (marketInfo.isMarketChecked()) {// 来回点击的时候
							return; // 已选中时不再重复处理
						}
						if (!mFirstClick) {
							mFirstClick = false;
							mHeadView.setVisibility(View.INVISIBLE);
							// Slides mAnimRl from statusBar - mWPosition back to 0, undoing the
							// upward slide made by a non-China tap.
							GeneralTools
									.slideview(
											mAnimRl,
											GeneralTools
													.getStatusBarHeight(MPSRegisterPager.this)
													- mWPosition,
											0,
											MPSRegisterPager.this,
											false);
							handler.sendEmptyMessageDelayed(VIEW_DOWN, 700);
						}

					} else {
						// Marks that the view has been slid up, so a later China tap slides it
						// back.
						mFirstClick = false;
						if (marketInfo.isMarketChecked()) {// 来回点击的时候
							return; // 已选中时不再重复处理
						}

						int[] position = new int[2];
						// Records where mAnimRl is before moving it; e.g. at y = 400 with a 60 px
						// status bar and 15 dp = 45 px, it slides to 60 + 45 - 400 = -295, so its
						// top lands just below the status bar.
						mAnimRl.getLocationOnScreen(position);
						mWPosition = position[1];
						Trace.i("reg", "getLocationOnScreen:" + position[0]
								+ "," + position[1]);
						GeneralTools
								.slideview(
										mAnimRl,
										0,
										GeneralTools
												.getStatusBarHeight(MPSRegisterPager.this)
												+ GeneralTools.dip2px(
														MPSRegisterPager.this,
														15) - mWPosition,
										MPSRegisterPager.this, true);
						mHeadView.setVisibility(View.INVISIBLE);
						handler.sendEmptyMessageDelayed(VIEW_UP, 700);
					}
					// Single selection: every market is reset, and an empty name with id 0 is what
					// onClick reads as not selected.
					for (int j = 0; j < marketInfos.size(); j++) {
						MarketInfo temp = marketInfos.get(j);
						temp.setMarketChecked(false);
						temp.setMarketName("");
						temp.setMarketId(0);

						marketBgs[j]
								.setBackgroundResource(R.drawable.vw_style_nomal);
						marketCheckImgs[j].setVisibility(View.GONE);
					}

					// The loop above has just cleared this entry, so the toggle always ends
					// checked.
					marketInfo.setMarketChecked(marketInfo.isMarketChecked() ? false
							: true);
					if (marketInfo.isMarketChecked()) {
						marketCheckImg.setVisibility(View.VISIBLE);
						if (isChinese) {
							marketInfo.setMarketName(itemObject
									.optString("name_cn"));// 市场的名字
						} else {
							marketInfo.setMarketName(itemObject
									.optString("name_en"));// 市场的名字
						}
						marketInfo.setMarketId(itemObject.optInt("id"));// 市场的ID
					} else {
						marketCheckImg.setVisibility(View.GONE);
					}

					int bgRes = marketInfo.isMarketChecked() ? R.drawable.vw_style_checked
							: R.drawable.vw_style_nomal;

					// After this the organization tiles are rebuilt for this market, which
					// discards any organization picked under another market.
					marketItem.setBackgroundResource(bgRes);

					// 填充组织机构
					InitOrgList(mRegisterEntity, itemObject);
				}
			});

		}
		// Hands the entity the same MarketInfo objects that the click handlers change, so later
		// selections show up in it.
		mRegisterEntity.setMarketInfos(null);
		mRegisterEntity.setMarketInfos(marketInfos);

	}

	/**
	 * Builds one organization tile per child of the chosen market and installs a new OrgInfo list
	 * in the entity, with none selected.
	 */
	protected void InitOrgList(final RegisterEntity entity,
			final JSONObject itemObject) {
		final List<OrgInfo> orgInfos = new ArrayList<OrgInfo>();

		// Each market object must carry a children array, since its length is read without a null
		// check.
		final JSONArray orgArray = itemObject.optJSONArray("children");

		final RelativeLayout[] orgBgs = new RelativeLayout[orgArray.length()];
		final ImageView[] orgCheckImgs = new ImageView[orgArray.length()];

		mOrgLL.removeAllViews();
		for (int i = 0; i < orgArray.length(); i++) {
			final OrgInfo orgInfo = (new RegisterEntity()).new OrgInfo();
			final JSONObject orgObject = orgArray.optJSONObject(i);

			final RelativeLayout orgItem = (RelativeLayout) mInflater.inflate(
					R.layout.register_market_item, null);
			final TextView orgTextView = (TextView) orgItem
					.findViewById(R.id.register_market_txt);
			final ImageView orgCheckImg = (ImageView) orgItem
					.findViewById(R.id.market_check_img);

			orgBgs[i] = orgItem;
			orgCheckImgs[i] = orgCheckImg;

			mOrgLL.addView(orgItem);
			orgInfos.add(orgInfo);

			if (isChinese) {
				orgTextView.setText(orgObject.optString("name_cn"));
			} else {
				orgTextView.setText(orgObject.optString("name_en"));
			}

			orgItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Same single-selection reset as the market handler; a cleared name marks an
					// unselected entry.
					for (int j = 0; j < orgInfos.size(); j++) {
						OrgInfo temp = orgInfos.get(j);
						temp.setOrgChecked(false);
						temp.setOrgName("");
						temp.setOrgId(0);

						orgBgs[j]
								.setBackgroundResource(R.drawable.vw_style_nomal);
						orgCheckImgs[j].setVisibility(View.GONE);
					}

					// This entry was just cleared, so tapping a selected tile keeps it selected
					// rather than turning it off.
					orgInfo.setOrgChecked(orgInfo.isOrgChecked() ? false : true);
					if (orgInfo.isOrgChecked()) {
						orgCheckImg.setVisibility(View.VISIBLE);
						if (isChinese) {
							orgInfo.setOrgName(orgObject.optString("name_cn"));
						} else {
							orgInfo.setOrgName(orgObject.optString("name_en"));
						}
						orgInfo.setOrgId(orgObject.optInt("id"));
					} else {
						orgCheckImg.setVisibility(View.GONE);
					}

					int bgRes = orgInfo.isOrgChecked() ? R.drawable.vw_style_checked
							: R.drawable.vw_style_nomal;

					orgItem.setBackgroundResource(bgRes);
				}
			});
		}
		// Replaces the entity's list with the objects these tiles change, so onClick sees only
		// this market's organizations.
		mRegisterEntity.setOrgInfos(null);
		mRegisterEntity.setOrgInfos(orgInfos);
	}

	/**
	 * 提取数据源，并且将其解析
	 */
	private void getNetData() {
		try {
			// The string uses single quotes, which the org.json parser accepts.
			mOrgData = new JSONObject(mStringData);
			Trace.i("reg", "register get org === " + mOrgData);
			// Building is deferred to the handler rather than done inside this call.
			handler.sendEmptyMessage(UI_FRESH);
		} catch (JSONException e) {
			// On a parse failure no message is posted and no tiles are built.
			e.printStackTrace();
		}

	}

	/**
	 * 初始化views
	 */
	private void initViews() {
		ths = this;
		// One entity per page instance, filled by both pickers.
		mRegisterEntity = new RegisterEntity();
		mTextOrgTip = (TextView) this.findViewById(R.id.test2);
		mMarketLL = (LinearLayout) findViewById(R.id.market_ll);
		mRegisterBack = (TextView) findViewById(R.id.register_back);
		mRegisterBack.setOnClickListener(this);
		mRegisterNext = (TextView) findViewById(R.id.register_next);
		mRegisterNext.setOnClickListener(this);

		mOrgLL = (LinearLayout) findViewById(R.id.org_ll);

		// Read once, so the label language is fixed for this page's lifetime.
		isChinese = GeneralTools.isZhLanguage(MPSRegisterPager.this);
		mInflater = LayoutInflater.from(MPSRegisterPager.this);

		// The request helper is keyed by TAG; the wait dialog's cancel calls its cancelRequest.
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		mDialog = new MPSWaitDialog(MPSRegisterPager.this, R.string.aq_wait_msg,
				true, new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		mHeadView = findViewById(R.id.head_view);
		mAnimRl = findViewById(R.id.anim_rl);

	}

	/**
	 * 监听函数
	 */
	@Override
	public void onClick(View v) {
		// Finishes this page and returns to the screen that started it.
		if (mRegisterBack == v) {// 再次修改基本信息
			finish();
		} else if (mRegisterNext == v) {// 进入下一级页面
			boolean ifCheckedMarket = false;
			// Depends on initUIdata having set the market list.
			List<MarketInfo> marketInfos = mRegisterEntity.getMarketInfos();
			for (int i = 0; i < marketInfos.size(); i++) {
				MarketInfo marketInfo = marketInfos.get(i);
				Trace.i("reg",
						"the market name == " + marketInfo.getMarketName());
				// Selection is found by a non-empty name rather than the checked flag; the literal
				// text "null" also counts as not selected.
				if (TextUtils.isEmpty(marketInfo.getMarketName())
						|| "null".equals(marketInfo.getMarketName())) {
					continue;
				} else {
					ifCheckedMarket = true;
				}
			}
			// Shows an info message and stays on this page until a market is chosen.
			if (!ifCheckedMarket) {
				MsgHelper
						.createSimpleMsg(MPSRegisterPager.this,
								ralrano.core.R.string.register_market_none,
								AppMsg.STYLE_INFO).show();
				return;
			}

			boolean ifCheckedOrg = false;
			// Holds only the organizations of the last market tapped, as InitOrgList replaced the
			// list.
			List<OrgInfo> orgInfos = mRegisterEntity.getOrgInfos();
			for (int i = 0; i < orgInfos.size(); i++) {
				OrgInfo orgInfo = orgInfos.get(i);
				String orgName = orgInfo.getOrgName();
				Trace.i("reg", "the org name == " + orgName);
				if (TextUtils.isEmpty(orgName) || "null".equals(orgName)) {
					continue;
				} else {
					ifCheckedOrg = true;
				}
			}
			// Same check for the organization, with its own message.
			if (!ifCheckedOrg) {
				MsgHelper
						.createSimpleMsg(MPSRegisterPager.this,
								ralrano.core.R.string.register_org_none,
								AppMsg.STYLE_INFO).show();
				return;
			}

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// MPSRegisterPositionPager reads the entity back under this same key.
			bundle.putSerializable(REGISTER_DATA, mRegisterEntity);
			intent.putExtras(bundle);
			intent.setClass(MPSRegisterPager.this,
					MPSRegisterPositionPager.class);
			startActivity(intent);
		}
	}
}
