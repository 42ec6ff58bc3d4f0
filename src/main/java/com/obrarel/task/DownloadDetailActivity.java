/*
 * Shows the details of one app download task and lets the user download and install its package.
 * The id in the launching intent drives a detail request, whose parsed AppBean fills mAppBean and
 * the views. The download button posts START_DOWNLOAD to a main-thread handler, which builds a
 * DownloadBean from mAppBean and passes it to DownloadFactory. When the download finishes, the
 * activity returns the list position it was opened with and opens the package installer on the
 * file.
 */
package com.obrarel.task;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.bean.AppBean;
import com.obrarel.bean.AppBusiness;
import com.obrarel.download.DownloadBean;
import com.obrarel.download.DownloadFactory;
import com.obrarel.download.DownloadTask;
import com.obrarel.util.DisplayOptions;
import com.obrarel.util.ScreenUtil;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.bitmap.DisplayImageOptions;
import com.obrarel.util.bitmap.ImageLoader;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;
import com.obrarel.widget.RoundedImageView;
import com.obrarel.widget.progressbtn.SubmitProcessButton;

import java.io.File;

import org.json.JSONObject;

public class DownloadDetailActivity extends BaseActivity {
    public static final String APP_ID_KEY = "appIdKey";
    @ViewInject(R.id.download_image)
    private RoundedImageView mImage;
    @ViewInject(R.id.download_name)
    private TextView mTvName;
    @ViewInject(R.id.download_size)
    private TextView mTvSize;
    @ViewInject(R.id.download_money)
    private TextView mTvMoney;
    @ViewInject(R.id.download_description)
    private TextView mTvTaskDesc;
    @ViewInject(R.id.download_app_des)
    private TextView mTvAppDesc;
    @ViewInject(R.id.download_pics)
    private LinearLayout mPager;
    @ViewInject(R.id.btn_download)
    private SubmitProcessButton mBtnDownload;

    /**
     * The message value that onClick sends and mHandler handles to begin a download.
     */
    private final int START_DOWNLOAD = 200;

    private AppBean mAppBean;
    /**
     * List row position from DownloadTaskAdapter, -1 when absent; it is returned so the list can
     * drop the finished task.
     */
    private int mClickPosition;

    @Override
    public void addViewIntoContent() {
        View view = View.inflate(this, R.layout.activity_download_detail, null);
        mBaseContent.addView(view);
        // Runs after the inflated layout is added to mBaseContent, so the annotated view ids can
        // be found.
        ViewUtils.inject(this);
        setLeftVisibility(View.VISIBLE);
        setTitle(R.string.download_detail);
        init();
    }

    private void init() {
        Intent intent = getIntent();
        if (intent != null) {
            final String id = intent.getStringExtra(APP_ID_KEY);
            mClickPosition = intent.getIntExtra(DownloadTaskActivity.DOWNLOAD_LIST_POSITION, -1);
            // Without an id no request is made.
            if (!TextUtils.isEmpty(id)) {
                getAppById(id);
            }
        }
    }

    private void getAppById(final String id) {
        RequestParams params = new RequestParams();
        params.put("appId", id);
        String url = "http://api.lockscreen-app.example/appDetail";
        String handerId = HttpUtil.getInstance(this).get(url, params, new RequestListener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject response) {
                closeProgress();
                AppBean bean = AppBusiness.parseBean(response.toString());
                if (bean != null) {
                    mAppBean = bean;
                    setView();
                } else {
                    // A response that does not parse takes the failure path, so the user sees the
                    // same retry view as for a network error; the code 1000 is not read there.
                    onFailure(1000, response.toString());
                }
            }

            @Override
            public void onFailure(int exceptionCode, String msg) {
                // The retry view requests the same id again.
                showFailedView(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getAppById(id);
                    }
                });
            }
        });
        showProgress(handerId, false);
    }

    private void setView() {
        ImageLoader.getInstance(this).displayImage(mAppBean.IconUrl, mImage, DisplayOptions.getOptions(2001));
        mTvName.setText(mAppBean.Name);
        mTvSize.setText(getString(R.string.app_size, Formatter.formatFileSize(this, mAppBean.AppSize)));
        mTvMoney.setText("+" + mAppBean.TaskPrice + getString(R.string.yuan));
        mTvTaskDesc.setText(mAppBean.TaskDescription);
        mTvAppDesc.setText(mAppBean.AppIntroduce);
        // With no screenshot list the screen ends after the text fields; an empty list adds no
        // images.
        if (mAppBean.ScreenShot == null) {
            return;
        }
        ImageLoader mLoader = ImageLoader.getInstance(this);
        ImageView image;
        // Each screenshot gets a third of the screen width, full strip height and a 10-pixel right
        // margin; on a 1080-pixel-wide screen each is 360 pixels wide.
        int width = ScreenUtil.getScreenWidth(this) / 3;
        LinearLayout.LayoutParams mpParams = new LinearLayout.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mpParams.rightMargin = 10;
        DisplayImageOptions mOptions = DisplayOptions.getOptions(2001);
        for (int i = 0; i < mAppBean.ScreenShot.size(); i++) {
            image = new ImageView(this);
            image.setLayoutParams(mpParams);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            mLoader.displayImage(mAppBean.ScreenShot.get(i).PictureUrl, image,
                    mOptions);
            mPager.addView(image);
        }
    }

    @OnClick({R.id.left_view, R.id.btn_download})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_view:
                finish();
                break;
            case R.id.btn_download:
                // Disabled at once so a second tap cannot start a second download; only onFailed
                // enables it again.
                mBtnDownload.setEnabled(false);
                mBtnDownload.setText(R.string.wait_download);
                mHandler.sendEmptyMessage(START_DOWNLOAD);
                // 开始下载
                break;
            default:
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case START_DOWNLOAD:// 开始下载
                    DownloadBean bean = new DownloadBean();
                    // Reads mAppBean, so the details must have loaded before the button is
                    // pressed.
                    bean.TaskId = mAppBean.Id;
                    bean.Name = mAppBean.Name;
                    bean.DownloadUrl = mAppBean.DownloadUrl;
                    bean.StatusListener = new DownloadTask.DownloadStatus() {

                        @Override
                        public void onSuccess(String filePath) {
                            mBtnDownload.setText(R.string.download_finish);
                            // 下载成功，返回列表时移除该任务
                            setResult(RESULT_OK, new Intent().putExtra(DownloadTaskActivity.DOWNLOAD_LIST_POSITION, mClickPosition));
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // A file URI with the APK MIME type opens the system installer on the
                            // downloaded package.
                            intent.setDataAndType(Uri.fromFile(new File(
                                            filePath)),
                                    "application/vnd.android.package-archive");
                            startActivity(intent);
                        }

                        @Override
                        public void onProgress(long total, long current) {
                            // Percent done; casting before dividing avoids integer division, e.g.
                            // 2,500,000 of 10,000,000 bytes gives 25.0.
                            mBtnDownload.setProgress((double) current / total * 100.0);
                        }

                        @Override
                        public void onFailed(String msg) {
                            mBtnDownload.setEnabled(true);
                            // Enabled again so the user can retry.
                            mBtnDownload.setText(R.string.download_failed);
                        }

                        @Override
                        public void onStart() {
                            ToastUtil.showToast(DownloadDetailActivity.this, R.string.download_start, Toast.LENGTH_LONG);
                        }
                    };
                    DownloadFactory.addDownloadTask(
                            DownloadDetailActivity.this, new DownloadTask(bean));
                    break;

                default:
                    break;
            }

        }
    };
}
