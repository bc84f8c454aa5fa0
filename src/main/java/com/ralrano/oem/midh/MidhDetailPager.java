/*
 * Shows one detail screen chosen by the integer extra "open_type_code", and runs the profile-photo
 * chain that the camera or album result starts. A picked image goes to the system crop activity,
 * which writes a 256 by 256 JPEG to a fixed file. The chain then fetches an upload token, uploads
 * the file, sends the returned URL to the user profile with a PUT, stores it and notifies
 * registered head-change listeners. The wait dialog stays up from the token request until the
 * chain ends. The fragment field is shared with the month callback and back handling.
 */
package com.ralrano.oem.midh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.main.MPSSlideMenuFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.settings.MPSSettingFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.midh.fragments.MidhUserInfoFragment;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SettingUserView;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MidhDetailPager extends BaseActivity implements MidhUserInfoFragment.OnMonthCallback {

	private static final String TAG = MidhDetailPager.class.getSimpleName();
	
    /**
     * Shown when the token request starts and dismissed wherever the chain ends, whether it
     * succeeds or fails; cancelling it cancels requests through mRequestHelper.
     */
    private MPSWaitDialog mDialog;
    
    private VolleyRequestHelper mRequestHelper;

	/**
	 * Set by startPhotoZoom and read when the crop result arrives; it can be null by then, so the
	 * crop branch rebuilds the same path.
	 */
	private String IMAGE_FILE_LOCATION;
	/**
	 * The hosted fragment; it stays null when the type code matches no branch.
	 */
	private Fragment fragment = null;
    private final String IMAGE_UNSPECIFIED = "image/*";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.midh_detail_pager);

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

		// A missing extra gives -1, which matches no branch, so the content frame is left empty.
		int openTypeCode = getIntent().getIntExtra("open_type_code", -1);
		openDetailFragment(openTypeCode);
	}

	/**
	 * Replaces any existing fragments with the one matching the given open type code.
	 */
	private void openDetailFragment(int typeCode) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Every fragment the manager holds is removed in the same transaction, so the new one does
        // not sit on top of old ones; the list can be null, hence the check.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                ft.remove(fragments.get(i));
            }
        }

		if (typeCode == 0) { // 资讯
			fragment = Fragment.instantiate(this, MPSNewsFragment.class.getCanonicalName());
		} else if ((typeCode == 8) || (typeCode == 1) || (typeCode == 2)
				|| (typeCode == 3) || (typeCode == 4) || (typeCode == 6)) { 
			// 认证，考试，练习，班级，课程，链接
			Bundle bundle = new Bundle();
			// The task fragment serves six codes, so the code is passed in its arguments; for
			// example, code 3 adds MPSTaskFragment with open_type_code 3.
			bundle.putInt("open_type_code", typeCode);
			fragment = Fragment.instantiate(this, MPSTaskFragment.class.getCanonicalName(), bundle);
		} else if (typeCode == 5) { // 知了
			Bundle bundle = new Bundle();
			bundle.putInt("open_type_code", typeCode);
			fragment = Fragment.instantiate(this, MPSZhiliaoFragment.class.getCanonicalName(), bundle);

		} else if (typeCode == 7) { // 历史
			fragment = Fragment.instantiate(this, MPSHistoryFragment.class.getCanonicalName());
		} else if (typeCode == 9) { // 设置
			fragment = Fragment.instantiate(this, MPSSettingFragment.class.getCanonicalName());
		} else if (typeCode == 16){// 业绩
			fragment = Fragment.instantiate(this, MidhAchievementFragment.class.getCanonicalName());
		}
		// For a code such as 10 nothing is added, but the commit still applies the removals.
		if (fragment != null) {
			ft.add(R.id.midh_detail_content_frame, fragment);
		}
		// Commits even after the state is saved; the change can be lost if the activity is later
		// restored.
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Opens the crop activity with request code 2 and a 1:1 aspect ratio. With return-data false,
	 * the crop goes to the file at IMAGE_FILE_LOCATION rather than into the result intent, and the
	 * crop branch of onActivityResult reads it from there.
	 */
	public void startPhotoZoom(Uri uri) {
        IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gikoo_temp.jpg"; 
        File temp = new File(IMAGE_FILE_LOCATION);
        Uri mPhotoUri = Uri.fromFile(temp);
		
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true"); 
		// aspectX aspectY 是宽高的比例 这里设置是正方形
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1); 
		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256); 
		intent.putExtra("scale", true);//去黑边
		intent.putExtra("return-data", false);   
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		this.startActivityForResult(intent, 2);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 0 and 1 pass the chosen image to cropping, code 2 starts the upload, and any other
        // code goes to the superclass.
        switch (requestCode) {
        case 0: // camera
            // The camera branch does not check resultCode; it goes on only when SettingUserView
            // has a stored photo URI.
            if (SettingUserView.getPhotoUri() != null) {
                startPhotoZoom(GeneralTools.getImageContentUri(this, SettingUserView.getPhotoUri()));
            }
            break;
        case 1: // album
            // The album branch needs data for the picked image URI, so a null intent is ignored.
            if (data != null) {
                startPhotoZoom(GeneralTools.getImageContentUri(this, data.getData()));
            }
            break;
        case 2: // crop
            if (resultCode != RESULT_OK) {
                break;
            }
            if (IMAGE_FILE_LOCATION == null) {
                IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gikoo_temp.jpg";
            }
            File file = new File(IMAGE_FILE_LOCATION);
            // The upload starts only when the crop wrote the file; a cancelled crop has already
            // left at the resultCode check.
            if (file.exists()) {
                getUploadToken(IMAGE_FILE_LOCATION);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * 获取上传token
     */
    private void getUploadToken(final String localPath) {
        // The dialog opened here is dismissed only on a failure, or later in the chain by upload
        // errors or the profile update.
        mDialog.show();
        
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null && response.optJSONObject("detail") != null) {
                    // The token is read from detail.token and passed on without a check; the
                    // dialog stays open for the upload.
                    String token = response.optJSONObject("detail").optString("token");
                    uploadHeadImage(token, localPath);
                } else {
                    mDialog.dismiss();
                    GeneralTools.showToast(MidhDetailPager.this, ralrano.core.R.string.super_get_upload_failed);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                GeneralTools.showToast(MidhDetailPager.this, ralrano.core.R.string.super_get_upload_failed);
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * 上传
     */
    private void uploadHeadImage(String token, String localPath) {
        // 以用户token的MD5加上文件扩展名作为七牛存储的文件名
        String keyName = EncryptUtil.getMD5String(AppConfig.getToken()) + localPath.substring(localPath.lastIndexOf("."));
        // The storage key is the MD5 of the user token plus the file's extension, including its
        // dot; the path from startPhotoZoom gives a key ending in .jpg.
        QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
        // onStart and onProgress do nothing. An error or a cancel dismisses the dialog and shows a
        // toast, while a non-empty URL moves on to the profile update with the dialog still open.
        uploadHelper.upload(localPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {
            @Override
            public void onStart() {
                
            }

            @Override
            public void onProgress(int progress) {
                
            }

            @Override
            public void onError() {
                mDialog.dismiss();
                Toast.makeText(MidhDetailPager.this, ralrano.core.R.string.upload_video_failed, Toast.LENGTH_SHORT).show(); 
            }

            @Override
            public void onCancelled() {
                mDialog.dismiss();
                Toast.makeText(MidhDetailPager.this, ralrano.core.R.string.upload_video_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompletion(String refUrl) {
                if (!GeneralTools.isEmpty(refUrl)) {
                    submitHeadImg(refUrl);
                } else {
                    // An empty URL ends the chain quietly, with no toast.
                    mDialog.dismiss();
                }
            }
        });
        
    }

    /**
     * 提交头像
     * @param headUrl
     */
    private void submitHeadImg(String headUrl) {
        // The ue_id stored in preferences, with an empty default, forms the PUT path
        // user/userex/<ue_id>/, whose body carries the uploaded URL as "icon".
        String ue_id = Preferences.getString("ue_id", "");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("icon", headUrl);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The chain ends here, so the dialog is dismissed before the response is checked.
                mDialog.dismiss();
                if (response != null) {
                    String head = response.optString("icon");
                    // The icon the server returns, not the URL that was sent, is stored and passed
                    // to the listeners.
                    Preferences.putString("icon", head);
                    
                    //通知设置页更换头像
                    OnHeadChangeListener listener = (OnHeadChangeListener) MPSSettingFragment.listeners.getListener();
                    // Each static listener slot is notified only when something is registered in
                    // it; otherwise it is skipped.
                    if (listener != null) {
                        listener.onHeadChanged(head);
                    }
                    
                    //通知更换侧滑菜单头像
                    OnHeadChangeListener listenerMenu = (OnHeadChangeListener) MPSSlideMenuFragment.listeners.getListener();
                    if (listenerMenu != null) {
                        listenerMenu.onHeadChanged(head);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the dialog is closed; the stored icon stays the same and no
                // message is shown.
                mDialog.dismiss();
            }
        };
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "user/" + "userex/" + ue_id + "/", params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

	@Override
	public void onMonthCallback(int month, String objectId) {	
		if(fragment!=null){
			// Only the achievement screen (code 16) takes the month and object id; for other
			// hosted fragments the callback does nothing.
			if(fragment instanceof MidhAchievementFragment){
				((MidhAchievementFragment)fragment).setTitleMonthText(month, objectId);
			}
		}
		
	}

	@Override
	public void onBackPressed() {
		int openTypeCode = getIntent().getIntExtra("open_type_code", -1);
		// Code 9 always hosts MPSSettingFragment, so the cast matches it; back steps inside that
		// fragment while it can go back, and only then finishes the activity.
		if(openTypeCode == 9 && fragment != null && ((MPSSettingFragment)fragment).canGoBack()){
			((MPSSettingFragment)fragment).goBack();
		}else{
			finish();
		}	 
	}		

}
