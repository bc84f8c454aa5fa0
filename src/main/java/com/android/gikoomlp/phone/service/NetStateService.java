/*
 * Watches connectivity changes while the service runs, keeps a static connected flag that other
 * code reads through getState, and resends cached exam and survey answers whenever a network
 * becomes available. onCreate opens the "ratio_cache" preferences and registers the receiver, and
 * onDestroy unregisters it. On a usable network the receiver fetches the DB manager from AppConfig
 * and calls checkUnsubmitExam, which drops entries older than three days and starts one thread per
 * remaining entry to post it. A successful server reply deletes that cached row.
 * updateVideoOrPdfRatio PUTs a progress ratio, removes its key from the ratio preferences on HTTP
 * 200, and updates static counters shared across calls.
 */
package com.android.gikoomlp.phone.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.ralrano.persistence.CacheDBManager;
import com.ralrano.persistence.ExamCacheModel;
import com.androidquery.callback.AjaxStatus;
import com.ralrano.utils.Preferences;
import com.ralrano.oem.controller.AppConfig;

import gikoomlp.core.http.HttpUtils;
import gikoomlp.core.http.IPutCallback;
import gikoomlp.core.http.IQueryCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 网络状态监听service
 */
public class NetStateService extends Service {

    /**
     * Starts true, so getState reports connected until the first connectivity broadcast says
     * otherwise; only the receiver writes it.
     */
    private static boolean isConnected = true;
    private BroadcastReceiver mNetReceiver;
    private ConnectivityManager connectivityManager;
    private NetworkInfo info;
    
    /**
     * Set by the receiver just before checkUnsubmitExam runs; the submit callbacks delete rows
     * through it, so it must be assigned before any submission starts.
     */
    private CacheDBManager mDBManager;
    
    public static boolean getState() {
        return isConnected;
    }
    
    /**
     * Static so callbacks and other classes can reach it through getRatioPreferences; it stays
     * null until onCreate has run.
     */
    private static SharedPreferences ratioPref = null;
    
    public static SharedPreferences getRatioPreferences() {
        return ratioPref;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("tbp", "Net state listener service has started.");
        
        // Keys here are submit ids; a key is removed once its ratio PUT returns 200.
        ratioPref = getSharedPreferences("ratio_cache", Context.MODE_PRIVATE);

        // 注册receiver
        mNetReceiver = new NetStatusReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered for the service's lifetime and must be unregistered in
        // onDestroy; unregistering a receiver that was never registered throws.
        registerReceiver(mNetReceiver, mFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mNetReceiver);
    }

    private class NetStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, so the check just guards against other
            // intents.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();
                // A null active network and an unavailable one both count as disconnected.
                if (info != null && info.isAvailable()) {
                    isConnected = true;
                    // 网络恢复，开始提交离线提交的数据
                    mDBManager = AppConfig.getDBManager();
                    checkUnsubmitExam();

                } else {
                    isConnected = false;
                }
            }
        }

    }

    /**
     * Static progress state shared by every call: index counts finished PUT callbacks, and
     * oneSubmitCompleted is false while a PUT is in flight.
     */
    private static int itemSize = 0;
    private static int index = 0;
    private static boolean oneSubmitCompleted = true;
    protected void updateVideoOrPdfRatio(final String submitId, final int submitRatio) {
        oneSubmitCompleted = false;
        
        String token = Preferences.getString("token", "");
        // For submitId "42" this gives host + "notification/user-task/42/".
        String url = AppConfig.getHost() + "notification/user-task/" + submitId + "/";
        
        Log.v("stemp", "offline submit ratio url:" + url + " ,ratio:" + submitRatio);
        // post 参数
        ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
        // The ratio goes to the server as a decimal string, e.g. 75 becomes "75".
        param.add(new BasicNameValuePair("ratio", String.valueOf(submitRatio)));

        HttpUtils instance = HttpUtils.getInstance();
        Log.v("stemp", "offline begin to submit ratio");
        instance.put(url, token, param, new IPutCallback() {

            @Override
            public void callback(String url, String data, StatusLine status) {
                // Only status 200 counts as success; any other code leaves the ratio cached for
                // the next reconnect.
                if (status.getStatusCode() == 200) {
                    Log.v("stemp", "offline submit ratio success.");
                    // 从本地缓存移除，不重复提交
                    SharedPreferences ratioPref = NetStateService.getRatioPreferences();
                    SharedPreferences.Editor edit = ratioPref.edit();
                    // commit writes synchronously, so the entry is gone before the counters below
                    // change.
                    edit.remove(submitId).commit();
                    
                } else {
                    Log.v("stemp", "offline submit ratio fail.");
                    // 进度保留在缓存，下次网络恢复再次提交
                }
                // Runs on success and failure alike, so index counts attempts rather than
                // successes.
                oneSubmitCompleted = true;
                index ++;
            }
        });
    }

    // 检查并提交未提交成功的课程考试
    private void checkUnsubmitExam() {
        try {
            // Reads every cached answer entry; a null or empty result leaves nothing to send.
            List<ExamCacheModel> queryERet = mDBManager.queryE();
            if (queryERet != null && queryERet.size() > 0) {
                for (final ExamCacheModel model : queryERet) {
                    // 提交
                    long saveTime = model.getSaveTime();
                    long curTime = System.currentTimeMillis();
                    long time = curTime - saveTime;
                    // 3*1000*60*60*24 is 259,200,000 ms and fits in an int. An entry saved four
                    // days ago gives a larger difference and is deleted without being sent.
                    if (time > 3 * 1000 * 60 * 60 * 24) { //3天
                        // 超过3天，删除本地缓存
                        mDBManager.deleteE(model.getResultId(), model.getExamType());
                        continue;
                    }
                    // Each entry gets its own thread, so the posts run with no fixed order among
                    // them.
                    new Thread() {

                        @Override
                        public void run() {
                            submitCacheExam(model);
                        }

                    }.start();
                }
            } 
        } catch (Exception e) {
        }
    }

    private void submitCacheExam(final ExamCacheModel model) {
        try {
            HttpUtils instance = HttpUtils.getInstance();
            String token = Preferences.getString("token", "");
            // The type string picks both the endpoint and the success test; entries with any other
            // type are never sent and stay cached.
            if ("exam".equals(model.getExamType())){
                JSONObject param = new JSONObject();
                param.put("exam_result", model.getResultId());
                param.put("answers", model.getContent());
                String url = AppConfig.getHost() + "quiz/v2/learner/exam/answer/";
                // Counts as success when "code" is 0. optInt also returns 0 when the key is
                // missing, so a reply without "code" deletes the row too.
                instance.post(this, url, param, token, false, false, 0, new IQueryCallback() {

                    @Override
                    public void callback(String url, Object obj, AjaxStatus status) {
                        if (obj != null) {
                            JSONObject jo = (JSONObject) obj;
                            if (jo != null) {
                                int code = jo.optInt("code");
                                if(code == 0) {
                                    mDBManager.deleteE(model.getResultId(), model.getExamType());
                                }
                            }
                        }
                    }
                }); 
            } else if ("survey".equals(model.getExamType())) {
                // Survey replies count as success only when "detail" is exactly "Success".
                JSONObject param = new JSONObject();
                param.put("survey_result", model.getResultId());
                param.put("answers", model.getContent());
                String url = AppConfig.getHost() + "survey/learner/survey/answers/";
                instance.post(this, url, param, token, false, false, 0, new IQueryCallback() {

                    @Override
                    public void callback(String url, Object obj, AjaxStatus status) {
                        if (obj != null) {
                            JSONObject jo = (JSONObject) obj;
                            if (jo != null) {
                                String detail = jo.optString("detail");
                                if("Success".equals(detail)) {
                                    mDBManager.deleteE(model.getResultId(), model.getExamType());
                                }
                            }
                        }
                    }
                });
            }  else if ("quzi".equals(model.getExamType())) {
                // Same fields as "exam", but posted to the quiz endpoint without "v2".
                JSONObject param = new JSONObject();
                param.put("exam_result", model.getResultId());
                param.put("answers", model.getContent());
                String url = AppConfig.getHost() + "quiz/learner/exam/answer/";
                instance.post(this, url, param, token, false, false, 0, new IQueryCallback() {

                    @Override
                    public void callback(String url, Object obj, AjaxStatus status) {
                        if (obj != null) {
                            JSONObject jo = (JSONObject) obj;
                            if (jo != null) {
                                int code = jo.optInt("code");
                                if(code == 0) {
                                    mDBManager.deleteE(model.getResultId(), model.getExamType());
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // JSON building or request errors are printed. The entry stays in the database and is
            // tried again on the next reconnect.
            e.printStackTrace();
        }

    }
}
