/*
 * Shows the detail screen for one entry of an AirPlaneGetEntity passed in the intent, picked by an
 * index extra. The screen has a header with the owner's name, avatar, date, question text and
 * image grid, a paged reply list loaded from the "social/plane/discuss/" endpoint, and a bottom
 * bar for replying and for following or unfollowing. onCreate wires the views, then calls
 * initBottomControllers, initListHeaderData and initListData in that order, and initListData sends
 * the first request through doHttpAction. Follow state is kept in isAttention plus an id cached in
 * the "AirPref_Attention" preferences, which the cancel request reads back. Touches on the list
 * reach MyGestureListener, which posts messages to handler to slide the bottom bar in or out.
 */
package com.android.gikoomlp.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gikoomlp.phone.adapter.AirplanePicsAdapter;
import com.ralrano.adapters.MPSZhiliaoDetailAdapter;
import com.ralrano.modules.AirPlaneGetEntity;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.model.media.MPSGestureImagePager;
import com.androidquery.callback.AjaxStatus;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.oem.controller.AppConfig;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IQueryCallback;
import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 知了详情界面
 */
@SuppressLint("HandlerLeak")
public class AirplaneObtainActivity extends Activity implements View.OnClickListener {

	private ImageView mBackImg;
	private TextView mTitle;

	private LayoutInflater inflater = null;
	private View mHeaderView;
	private RoundedImageView mOwnerImg = null;
	private TextView mOwnerImgDefault = null;
	private GridView mOwnerPics = null;
	private TextView mOwnerCreatetime = null;
	private TextView mOwnerName = null;
	private TextView mOwnerQuestionTip = null;
	private TextView mOwnerQuestionContent = null;

	private View bottomView = null;
	private LinearLayout mOperatorView = null;
	private LinearLayout mReplyView = null;
	private RelativeLayout mReplyBtn = null;
	private RelativeLayout mAttentionBtn = null;
	private ImageView mAttentionImg = null;
	private TextView mAttentionTxt = null;
	private Button mReplySubmit = null;
	private EditText mReplyEdit = null;

	private Animation animationUp = null;
	private Animation animationDown = null;
	private LinearLayout mFooterView;

	/**
	 * Request kinds that select a branch of doHttpAction's switch.
	 */
	private static final int REQTYPE_GETLIST = 0;
	private static final int REQTYPE_ADDREPLY = 1;
	private static final int REQTYPE_ADD_ATTENTION = 2;
	private static final int REQTYPE_CANCEL_ATTENTION = 3;
	/**
	 * Message codes for handler. They reuse the values 0 to 3 of the request kinds, which is
	 * harmless only because the two sets are read by different switches.
	 */
	private static final int SHOW_BOTTOM = 0;
	private static final int GONE_BOTTOM = 1;
	private static final int CANCEL_ATTENTION_SUCCESS = 2;
	private static final int CANCEL_ATTENTION_FAILED = 3;
	private static final int CANCEL_ATTENTION_NETERROR = 4;

	private InputMethodManager inputManager = null;
	/**
	 * True when the current entry is followed. onClick reads it to choose between sending a cancel
	 * request and sending an add request.
	 */
	private boolean isAttention = false;
	private SharedPreferences airPref = null;
	/**
	 * Last first-page reply response, written by the REQTYPE_GETLIST callback.
	 */
	private ZhiliaoReplyEntity replyListEntity = null;
	/**
	 * Intent extra key for the serialized AirPlaneGetEntity. Every request and header field
	 * indexes into that entity, so the extra must be present.
	 */
	public static final String AIR_PLANE_BUNDLE_DATA = "air_flutter_plane";// 机场详情页面数据传递key
    /**
     * Boolean extra. When true, initBottomControllers hides the follow button.
     */
    public static final String FROM_AIRPLANE_MESSAGE_BOX_ACTION = "intent_action_from_airplane_message_box";
    public static final String FROM_AIRPLANE_MESSAGE_GET_ACTION= "intent_action_from_airplane_message_get";
    /**
     * String extra holding a follow id. It is only used when the FROM_AIRPLANE_MESSAGE_GET_ACTION
     * extra is true.
     */
    public static final String AIR_PLANE_BUNDLE_DATA_GET_ATTENTION_ID = "air_flutter_plane_get_attention_id";
    /**
     * Read from the "from_zhiliao" extra. When true, the header leaves the create-time text unset.
     */
    private boolean FROM_ZHILIAO = false;

	private ListView listView;
	/**
	 * Backing list handed to listAdapter. It is changed in place and then notifyDataSetChanged is
	 * called, so the adapter and this field must keep referring to the same list.
	 */
	private List<ZhiliaoReplyEntity.ReplyResults> listData = null;
	private MPSZhiliaoDetailAdapter listAdapter = null;
	private PullToRefreshListView pullToRefreshListView;
	private GestureDetector mGestureDetector; // 手势监听器
	/**
	 * Tracks whether the bottom bar is slid in. It lets the animation messages skip redundant
	 * animations, and single taps flip it.
	 */
	private boolean isBottomShow = true;

	/**
	 * Preference key for the cached follow id. A missing value is read back as "-1", meaning
	 * nothing to cancel.
	 */
	private static final String attentionKey = "attention_key";
    private static  String fromGetAttetionId = "";
	/**
	 * Index into airEntity.getResults(). Being static, it is shared by all instances of this
	 * activity and overwritten by each onCreate.
	 */
	private static int position = 0;
    /**
     * Page last requested. loadMoreDatas increments it, and a non-empty first-page response resets
     * it to 1.
     */
    private int currentPage = 1;
    /**
     * Set when a load-more starts and cleared in its callback, so repeated last-item events cannot
     * start overlapping page requests.
     */
    private boolean mIsLoading;

	private AirPlaneGetEntity airEntity = null;

	/**
	 * Reads the extras, binds the layout and header views, sets up animations and listeners, then
	 * fills the bottom bar and header before starting the first list request. getExtras() must not
	 * be null, since it is dereferenced directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airplane_obtain_main);
		// The detector only receives events forwarded by the list's touch listener below.
		mGestureDetector = new GestureDetector(new MyGestureListener());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inflater = LayoutInflater.from(this);

		// Mode 0 is Context.MODE_PRIVATE. The follow id cached here is read by the cancel request.
		airPref = getSharedPreferences("AirPref_Attention", 0);

		airEntity = (AirPlaneGetEntity) getIntent().getExtras()
				.getSerializable(AIR_PLANE_BUNDLE_DATA);
        FROM_ZHILIAO = getIntent().getExtras().getBoolean("from_zhiliao");
        fromGetAttetionId = getIntent().getStringExtra(AIR_PLANE_BUNDLE_DATA_GET_ATTENTION_ID);
		// getInt returns 0 when the extra is missing, so the first result is shown by default.
		position = getIntent().getExtras().getInt("position");

		mBackImg = (ImageView) findViewById(R.id.airplane_back_img);
		mTitle = (TextView) findViewById(R.id.airplane_title_txt);

		// Inflated without a parent because it is attached through addHeaderView below.
		mHeaderView = inflater.inflate(R.layout.airplane_obtain_header, null);
		mOwnerImg = (RoundedImageView) mHeaderView.findViewById(R.id.airplane_owner_img);
		mOwnerImgDefault = (TextView) mHeaderView
				.findViewById(R.id.airplane_owner_img_default);
		mOwnerPics = (GridView) mHeaderView.findViewById(R.id.airplane_owner_pics);
		mOwnerCreatetime = (TextView) mHeaderView.findViewById(R.id.airplane_owner_createtime);
		mOwnerName = (TextView) mHeaderView.findViewById(R.id.airplane_owner_name);
		mOwnerQuestionTip = (TextView) mHeaderView
				.findViewById(R.id.airplane_owner_question_tip);
		mOwnerQuestionContent = (TextView) mHeaderView
				.findViewById(R.id.airplane_owner_question_content);

		bottomView = findViewById(R.id.bottomLayout);
		mOperatorView = (LinearLayout) findViewById(R.id.airplane_bottom_operator);
		mReplyView = (LinearLayout) findViewById(R.id.airplane_bottom_reply);
		mReplyBtn = (RelativeLayout) findViewById(R.id.airplane_add_reply);
		mAttentionBtn = (RelativeLayout) findViewById(R.id.airplane_add_attention);
		mAttentionImg = (ImageView) findViewById(R.id.airplane_attention_img);
		mAttentionTxt = (TextView) findViewById(R.id.airplane_attention_txt);
		mReplySubmit = (Button) findViewById(R.id.airplane_reply_submit);
		mReplyEdit = (EditText) findViewById(R.id.airplane_reply_eidt);

		// 动画
		animationUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
		animationDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
		// Fill-after keeps the bar at the end position of each slide instead of snapping back.
		animationUp.setFillAfter(true);
		animationDown.setFillAfter(true);
		// The bar starts slid in, which matches isBottomShow starting as true.
		bottomView.startAnimation(animationUp);

		mFooterView = (LinearLayout) getLayoutInflater().inflate(
				ralrano.core.R.layout.mps_list_footer, null);

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.airplane_list);
		listView = pullToRefreshListView.getRefreshableView();
		// The listener returns false, so the list still scrolls normally while the detector only
		// observes the touch stream.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event); // 将列表的触屏事件交给GestureDetector处理
				return false;
			}
		});
		// 添加头视图和尾视图
		listView.addHeaderView(mHeaderView);
		listView.addFooterView(mFooterView);
		// The footer stays hidden until a load-more begins.
		mFooterView.setVisibility(View.GONE);

		mBackImg.setOnClickListener(this);
		mReplyBtn.setOnClickListener(this);
		mAttentionBtn.setOnClickListener(this);
		mReplySubmit.setOnClickListener(this);
		// Pull-down refresh is off, so new data arrives only through the last-item listener and
		// through the reloads after a reply.
		pullToRefreshListView.setPullToRefreshEnabled(false);

		pullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// The guard means a request already in flight makes later last-item events do
				// nothing until its callback clears the flag.
				if(!mIsLoading){
					mIsLoading = true;
					mFooterView.setVisibility(View.VISIBLE);
					loadMoreDatas();
				}
			}
		});
		
		// 初始化底部控件
		initBottomControllers();
		// 初始化列表头数据
		initListHeaderData();
		initListData();

	}
	
	/**
	 * Fetches the next reply page and appends it to listData. The page number is incremented
	 * before the URL is built, so after the first load (currentPage 1) the first scroll to the end
	 * requests page=2.
	 */
	protected void loadMoreDatas() {
		currentPage++;
		String mToken = Preferences.getString("token", "");
		HttpUtils httpUtils = HttpUtils.getInstance();
		String httpUrl = AppConfig.getHost() + "social/plane/discuss/?plane="
				+ airEntity.getResults().get(AirplaneObtainActivity.position).getId()  + "&page=" + currentPage;
		httpUtils.get(AirplaneObtainActivity.this, httpUrl, mToken, ZhiliaoReplyEntity.class, true, true, new IQueryCallback() {
			
			@Override
			public void callback(String url, Object object, AjaxStatus mAjaxStatus) {
				
				// Cleared first so that the next last-item event can load again whatever the
				// outcome.
				mIsLoading = false;
				// A 401 means the token was rejected, so the user is sent to log in and nothing is
				// appended.
				if (401 == mAjaxStatus.getCode()) {
					GeneralTools.loginWhenTokenExpired(AirplaneObtainActivity.this);
					return;
				}
				if (object != null) {
					ZhiliaoReplyEntity replyListEntity = (ZhiliaoReplyEntity) object;
					List<ZhiliaoReplyEntity.ReplyResults> results = replyListEntity.getResults();
					// An empty or null page adds nothing and leaves the footer as it is.
					if (results != null && results.size() > 0) {
						listData.addAll(results);
						listAdapter.notifyDataSetChanged();
					}
				}else{
					// The footer is hidden only when the response object is null.
					mFooterView.setVisibility(View.GONE);
				}
				
			}
		});
		
	}

	// 初始化底部控件
	private void initBottomControllers() {

	    // Chooses one of three setups for the follow button. Opened from the message box, the
	    // button is hidden. Opened from a message-get intent, the entry is marked as followed
	    // using the passed id. Otherwise the button shows only when the entry's owner differs from
	    // the logged-in account, and the follow state comes from the entity.
	    boolean fromAirplaneMessageBox = getIntent().getBooleanExtra(FROM_AIRPLANE_MESSAGE_BOX_ACTION, false);
	    Log.v("tbp", "fromAirplaneMessageBox:" + fromAirplaneMessageBox);
	    if (fromAirplaneMessageBox) {
	        mAttentionBtn.setVisibility(View.GONE);
        }else{
            boolean fromAirplaneMessageGet = getIntent().getBooleanExtra(FROM_AIRPLANE_MESSAGE_GET_ACTION, false);
            Log.v("tbp", "fromAirplaneMessageGet:" + fromAirplaneMessageGet);
            if (fromAirplaneMessageGet) {
                mAttentionBtn.setVisibility(View.VISIBLE);
                String attId = fromGetAttetionId;
                Log.v("tbp", "attId=" + attId);
                // The cached id is what the cancel request later deletes.
                airPref.edit().putString(attentionKey, attId).commit();
                isAttention = true;
                mAttentionImg.setImageResource(R.drawable.airplane_add_attention);
                mAttentionTxt.setText(ralrano.core.R.string.zhiliao_cancel_attention);
            }else{
                if (airEntity !=null) {                
                    // 查看是不是自己的知了
                    String curAccountName = Preferences.getString("account_name", "");
                    String jsonAccount_name = airEntity.getResults().get(position).getOwner_info()
                            .getAccount_name();
                    // With no stored account name, visibility is left as the layout defines it.
                    if (!TextUtils.isEmpty(curAccountName)) {                
                        if (curAccountName.equals(jsonAccount_name)) {
                            mAttentionBtn.setVisibility(View.GONE);
                        } else {
                            mAttentionBtn.setVisibility(View.VISIBLE);
                        }
                    }
                    String is_inPlaneApron = airEntity.getResults().get(position).getIs_inPlaneApron();
                    // The flag is compared as the string "true", so any other value, including
                    // null, counts as not followed.
                    if ("true".equals(is_inPlaneApron)) {
                        // The apron id is cached as a string because the delete URL is built from
                        // it.
                        String attentionId = airEntity.getResults().get(position).getPlane_apron_id()
                                + "";
                        Log.v("tbp", "new attentionid:" + attentionId);
                        airPref.edit().putString(attentionKey, attentionId).commit();
                        isAttention = true;
                        mAttentionImg.setImageResource(R.drawable.airplane_add_attention);
                        mAttentionTxt.setText(ralrano.core.R.string.zhiliao_cancel_attention);
                    } else {
                        isAttention = false;
                        mAttentionImg.setImageResource(R.drawable.airplane_cancel_attention);
                        mAttentionTxt.setText(ralrano.core.R.string.zhiliao_add_attention);
                    }
                }
            }
        }
	}

	/** 初始化列表头数据 */
	private void initListHeaderData() {
	    // Name fallback: the real name is used unless it is empty or the literal "null", then the
	    // account name, and "#" if both fail. For example, realName "null" with an empty
	    // accountName shows "#".
	    if (airEntity != null) {
            String realName = airEntity.getResults().get(position).getOwner_info().getReal_name();
            String accountName = airEntity.getResults().get(position).getOwner_info()
                    .getAccount_name();
            String showName = null;
            if (!GeneralTools.isEmpty(realName) && !"null".equals(realName)) {
                showName = realName;
            } else {
                showName = accountName;
            }
            if (GeneralTools.isEmpty(showName) || "null".equals(showName)) {
                showName = "#";
            }
            mOwnerName.setText(showName);
            String imageUrl = airEntity.getResults().get(position).getOwner_info().getIcon();
            // With an icon URL, the avatar is loaded at 100 by 100. Otherwise a text placeholder
            // derived from showName is shown instead.
            if (!GeneralTools.isEmpty(imageUrl)) {
                mOwnerImg.setVisibility(View.VISIBLE);
                mOwnerImgDefault.setVisibility(View.GONE);
                MPSImageLoader.showHttpImage(imageUrl, mOwnerImg, 100, 100);
            } else {
                mOwnerImgDefault.setVisibility(View.VISIBLE);
                mOwnerImg.setVisibility(View.GONE);
                // Only the last argument differs between the two packages.
                if(AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())){
                    GeneralTools.showDefaultHeader(mOwnerImgDefault, showName, false);
                }else{
                    GeneralTools.showDefaultHeader(mOwnerImgDefault, showName, true);
                }
            }
            if (!FROM_ZHILIAO) {
                String createTime = airEntity.getResults().get(position).getCreate_time();
                // Keeps the first 11 characters of the create time, so the value must be at least
                // 11 characters long or substring throws.
                mOwnerCreatetime.setText(createTime.substring(0, 11));
            }
            mOwnerQuestionTip.setText(ralrano.core.R.string.zhiliao_ta_question);
            String questionContent = airEntity.getResults().get(position).getContent();
            if (questionContent != null) {
                // Trimmed, with line breaks turned into spaces, so the question reads as a single
                // line.
                mOwnerQuestionContent.setText(questionContent.trim().replace("\n", " "));
            }

            AirplanePicsAdapter mImageAdapter = new AirplanePicsAdapter(
                    AirplaneObtainActivity.this,
                    airEntity.getResults().get(position).getImages());
            if (mOwnerPics != null && mImageAdapter != null) {
                mOwnerPics.setAdapter(mImageAdapter);
                mOwnerPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        AirPlaneGetEntity.AirPlaneImages entity = (AirPlaneGetEntity.AirPlaneImages) parent
                                .getItemAtPosition(position);
                        String url = entity.getImage();
                        Intent mIntent = new Intent(AirplaneObtainActivity.this,
                                MPSGestureImagePager.class);
                        // Opens the tapped image's URL in MPSGestureImagePager under the
                        // "image_path" extra.
                        mIntent.putExtra("image_path", url);
                        startActivity(mIntent);
                    }
                });
            }
        }
	}

	/** 初始化列表数据 */
	private void initListData() {
		// 填充listview数据
		listData = new ArrayList<ZhiliaoReplyEntity.ReplyResults>();
		// The adapter wraps listData itself, which is why later code mutates that list instead of
		// replacing it.
		listAdapter = new MPSZhiliaoDetailAdapter(this, listData, null, null);
		listView.setAdapter(listAdapter);
		// 请求网络
		doHttpAction(REQTYPE_GETLIST);
	}

	/**
	 * Routes taps on the back, reply, follow and submit views. The cancel request runs on a new
	 * thread, and its result returns through handler, which runs on the main thread. The add
	 * request is sent directly from the click.
	 */
	@Override
	public void onClick(View v) {
		if (v == mBackImg) {
			finish();
		} else if (v == mReplyBtn) {
			showReplyPane();
		} else if (v == mAttentionBtn) {
			if (isAttention) {
				new Thread() {
					@Override
					public void run() {
						doHttpAction(REQTYPE_CANCEL_ATTENTION);
					}
				}.start();
			} else {
				doHttpAction(REQTYPE_ADD_ATTENTION);
			}
		} else if (v == mReplySubmit) {
			doHttpAction(REQTYPE_ADDREPLY);
		}
	}

	/** 发起http请求 */
	private void doHttpAction(int type) {
		// Sends one of four requests, chosen by type. Each HTTP callback first checks for 401 and
		// sends the user to log in. Unknown types do nothing.
		String mToken = Preferences.getString("token", "");
		HttpUtils httpUtils = HttpUtils.getInstance();
		String httpUrl = null;
		switch (type) {
		case REQTYPE_GETLIST:
			// The first page is requested without a page parameter.
			httpUrl = AppConfig.getHost() + "social/plane/discuss/?plane="
					+ airEntity.getResults().get(AirplaneObtainActivity.position).getId();
			httpUtils.get(AirplaneObtainActivity.this, httpUrl, mToken,
					ZhiliaoReplyEntity.class, true, true, new IQueryCallback() {
						@Override
						public void callback(String url, Object object, AjaxStatus mAjaxStatus) {
							if (401 == mAjaxStatus.getCode()) {
								GeneralTools.loginWhenTokenExpired(AirplaneObtainActivity.this);
								return;
							}
							if (object != null) {
								replyListEntity = (ZhiliaoReplyEntity) object;
								// A count of 0 or 1 uses the singular title string. For example, a
								// count of 5 selects the plural one.
								if (replyListEntity.getCount() <= 1) {
									mTitle.setText(getString(ralrano.core.R.string.zhiliao_replycount_single,
											replyListEntity.getCount()));
								} else {
									mTitle.setText(getString(ralrano.core.R.string.zhiliao_replycount_mult,
											replyListEntity.getCount()));
								}
								List<ZhiliaoReplyEntity.ReplyResults> results = replyListEntity.getResults();
								// The list is replaced only when results are non-empty, so an
								// empty response keeps the replies already shown.
								if (results != null && results.size() > 0) {
								    currentPage = 1;
									listData.clear();
									listData.addAll(results);
									listAdapter.notifyDataSetChanged();
								}
							} else {
								showToastMessage(mAjaxStatus);
							}
						}
					});
			break;
		case REQTYPE_ADDREPLY:
			// 发布评论
			String newReplyContent = mReplyEdit.getText().toString();
			// Empty input only shows a toast, and no request is sent.
			if (TextUtils.isEmpty(newReplyContent)) {
				showToastMessage(ralrano.core.R.string.zhiliao_reply_nocontent);
			} else {
				httpUrl = AppConfig.getHost() + "social/plane/discuss/";
				HashMap<String, Object> replyParams = new HashMap<String, Object>();
				replyParams.put("plane", airEntity.getResults().get(position).getId());
				replyParams.put("content", newReplyContent);
				httpUtils.post(AirplaneObtainActivity.this, httpUrl, replyParams, mToken,
						true, true, new IQueryCallback() {

							@Override
							public void callback(String url, Object object,
									AjaxStatus mAjaxStatus) {
								if (401 == mAjaxStatus.getCode()) {
									GeneralTools.loginWhenTokenExpired(AirplaneObtainActivity.this);
									return;
								}
								if (object != null) {
									// Only for the MIDH package, the response is parsed as JSON.
									// Code 40201 shows a sensitive-words dialog and returns early,
									// leaving the reply pane open with the typed text intact.
									if (AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)) {
										try {
											JSONObject mJsonObject = new JSONObject(object
													.toString());
											if (mJsonObject.optInt("code") == 40201) {
												MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
														AirplaneObtainActivity.this);
												builder.setTitle(ralrano.core.R.string.dialog_general_title);
												builder.setMessage(ralrano.core.R.string.act_notice_dialog_sensitive_words);
												builder.setOnPositiveClickListener(
														ralrano.core.R.string.dialog_btn_confirm,
														new MPSAlertInterface.PositiveClickListener() {
															@Override
															public void onPositiveClick(Dialog dlg) {
																dlg.dismiss();
															}
														});
												MPSAlert1BDialog dlg = builder.create();
												dlg.show();
												return;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									// After a successful reply, the first page is reloaded, the
									// entry is followed automatically, and the input is cleared.
									doHttpAction(REQTYPE_GETLIST);
									// 回复成功后自动关注
									doHttpAction(REQTYPE_ADD_ATTENTION);
									mReplyEdit.setText("");
								} else {
									showToastMessage(mAjaxStatus);
								}
								// Reached after any response except a 401 or the 40201 case. It
								// closes the reply pane and restores the operator bar.
								mReplyView.setVisibility(View.GONE);
								mOperatorView.setVisibility(View.VISIBLE);
								isBottomShow = true;

							}
						});
			}
			break;
		case REQTYPE_ADD_ATTENTION:
			// 增加关注:
			String shouldAttentionId = airEntity.getResults().get(position).getId() + "";
			Log.v("tbp", "shouldAttentionId:" + shouldAttentionId);
			httpUrl = AppConfig.getHost() + "social/plane/parking-apron/";
			HashMap<String, Object> attentionParams = new HashMap<String, Object>();
			attentionParams.put("plane", shouldAttentionId);
			httpUtils.post(AirplaneObtainActivity.this, httpUrl, attentionParams, mToken,
					true, true, new IQueryCallback() {

						@Override
						public void callback(String url, Object object, AjaxStatus mAjaxStatus) {
							if (401 == mAjaxStatus.getCode()) {
								GeneralTools.loginWhenTokenExpired(AirplaneObtainActivity.this);
								return;
							}
							if (object != null) {
								// The success response is cast directly to JSONObject.
								JSONObject jsonObject = (JSONObject) object;
								String attentionId = jsonObject.optString("id");
								// 获取加关注成功后的id
								// 修改界面状态
								isAttention = true;
								mAttentionImg.setImageResource(R.drawable.airplane_add_attention);
								mAttentionTxt.setText(ralrano.core.R.string.zhiliao_cancel_attention);
								// 缓存该关注id
								airPref.edit().putString(attentionKey, attentionId).commit();

							} else {
								showToastMessage(mAjaxStatus);
							}
						}
					});
			break;
		case REQTYPE_CANCEL_ATTENTION:
			// 取消关注
			if (!GeneralTools.isNetworkConnected()) {
				handler.sendEmptyMessage(CANCEL_ATTENTION_NETERROR);
			} else {
				String attentionId = airPref.getString(attentionKey, "-1");
				Log.v("tbp", "attentionId=" + attentionId);
				// A "-1" value means no follow id was cached, and then no request is sent and no
				// message is posted.
				if (!"-1".equals(attentionId)) {
					// 发送delete请求
					httpUrl = AppConfig.getHost() + "social/plane/parking-apron/" + attentionId
							+ "/";
					httpUtils.delete(httpUrl, mToken, new HttpUtils.IDeleteCallback() {

						@Override
						public void deleteCallback(int code, String result) {
							Log.v("tbp", "delete code=" + code + ",result=" + result);

							if (401 == code) {
								GeneralTools.loginWhenTokenExpired(AirplaneObtainActivity.this);
								return;
							}

							// 204 (No Content) counts as success. Any other code except 401 posts
							// the failure message.
							if (204 == code) {
								handler.sendEmptyMessage(CANCEL_ATTENTION_SUCCESS);
							} else {
								handler.sendEmptyMessage(CANCEL_ATTENTION_FAILED);
							}
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/** Toast显示提示消息 */
	private void showToastMessage(int msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** 根据返回结果码Toast显示提示消息 */
	private void showToastMessage(AjaxStatus mAjaxStatus) {
		// Code -101 maps to the network-disabled text, and every other code maps to the generic
		// HTTP error text.
		int errorMsg = 0;
		switch (mAjaxStatus.getCode()) {
		case -101:
			errorMsg = ralrano.core.R.string.common_network_disable;
			break;

		default:
			errorMsg = ralrano.core.R.string.zhiliao_http_error;
			break;
		}
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/** 显示输入法并转跳到底部回复页面 */
	private void showReplyPane() {
		// Swaps the operator row for the reply row, focuses the input and asks for the keyboard.
		mOperatorView.setVisibility(View.GONE);
		mReplyView.setVisibility(View.VISIBLE);
		mReplyEdit.requestFocus();
		inputManager.showSoftInput(mReplyEdit, 0);
	}

	/** 隐藏输入法并让回复栏消失 */
	private void hiddenReplyPane() {
		// Clears focus, hides the reply row and the keyboard. The operator row comes back after
		// 300 ms through a Handler bound to the calling thread's looper.
		mReplyEdit.clearFocus();
		mReplyView.setVisibility(View.GONE);
		inputManager.hideSoftInputFromWindow(mReplyEdit.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mOperatorView.setVisibility(View.VISIBLE);
			}
		}, 300);
	}

	/**
	 * Created as a field while the activity is constructed, so it handles messages on the main
	 * thread. This lets background callbacks update views through it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_BOTTOM:
				// The flag check means repeated scroll messages in the same direction start the
				// animation only once.
				if (!isBottomShow) {
					isBottomShow = true;
					bottomView.startAnimation(animationUp);
				}
				break;
			case GONE_BOTTOM:
				if (isBottomShow) {
					isBottomShow = false;
					bottomView.startAnimation(animationDown);
				}
				break;
			case CANCEL_ATTENTION_SUCCESS:
				// 修改界面状态
				isAttention = false;
				mAttentionImg.setImageResource(R.drawable.airplane_cancel_attention);
				mAttentionTxt.setText(getString(ralrano.core.R.string.zhiliao_add_attention));
				break;
			
			// A failed cancel leaves the follow state and the button unchanged.
			case CANCEL_ATTENTION_FAILED:

				break;
			case CANCEL_ATTENTION_NETERROR:
			    showToastMessage(ralrano.core.R.string.common_network_disable);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Watches list touches for the bottom bar. Scroll direction slides the bar in or out through
	 * handler, and a single tap closes an open reply pane and toggles the bar directly. Every
	 * callback returns false, so the list keeps handling the events.
	 */
	class MyGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			Log.v("tbp", "on down");
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.v("tbp", "on fling");
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.v("tbp", "on long press");
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Compares the gesture's start y with its current y. Moving up, for example from 500
			// to 300, posts SHOW_BOTTOM. Moving down posts GONE_BOTTOM, and equal values post
			// nothing.
			if (e1 != null && e2 != null) {
				float startY = e1.getY();
				float endY = e2.getY();
				if (startY > endY) {
					handler.sendEmptyMessage(SHOW_BOTTOM);
				}
				if (startY < endY) {
					handler.sendEmptyMessage(GONE_BOTTOM);
				}
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.v("tbp", "on show press");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.v("tbp", "on single tap up");
			// If the input method is active, the reply pane and the keyboard are hidden before the
			// bar is toggled.
			if (inputManager.isActive()) {
				hiddenReplyPane();
			}

			// Unlike the scroll path, a tap always flips the bar's state and starts an animation.
			if (!isBottomShow) {
				isBottomShow = true;
				bottomView.startAnimation(animationUp);
			} else {
				isBottomShow = false;
				bottomView.startAnimation(animationDown);
			}
			return false;
		}
	}

}
