/*
 * Lists download tasks from the download-list endpoint through DownloadTaskAdapter, which opens
 * each row in DownloadDetailActivity for a result. When the detail screen reports a finished
 * download with its row position, that row is removed here.
 */
package com.obrarel.task;

import android.content.Intent;
import android.view.View;

import com.obrarel.R;
import com.obrarel.base.BaseListActivity;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewUtils;

public class DownloadTaskActivity extends BaseListActivity {
    public static final int DOWNLOAD_LIST_REQUEST_CODE = 2001;
    public static final String DOWNLOAD_LIST_POSITION = "downloadListPosition";

    private DownloadTaskAdapter mAdapter;

    @Override
    public void init() {
        ViewUtils.inject(this);
        setLeftVisibility(View.VISIBLE);
        setTitle(R.string.download_task);
        mAdapter = new DownloadTaskAdapter(this, mListView, "http://api.lockscreen-app.example/downloadList", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the request code used by DownloadTaskAdapter, with RESULT_OK and data,
        // can remove a row; -1 means no position came back.
        if (requestCode == DOWNLOAD_LIST_REQUEST_CODE
                && resultCode == RESULT_OK && data != null) {
            int position = data.getIntExtra(DOWNLOAD_LIST_POSITION, -1);
            if (position != -1 && mAdapter != null) {
                mAdapter.removeItem(position);
            }
        }
    }

    @OnClick({R.id.left_view})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_view:
                finish();
                break;
            default:
                break;
        }
    }

}
