/*
 * Drives the download task list. Its base class requests the url and passes each response body to
 * onSuccess, which parses it with Gson into a PageBean and appends its items. Rows show icon,
 * name, description and price. A tap opens DownloadDetailActivity for the result that
 * DownloadTaskActivity handles.
 */
package com.obrarel.task;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.R;
import com.obrarel.base.PageBean;
import com.obrarel.bean.DownloadTaskBean;
import com.obrarel.util.DisplayOptions;
import com.obrarel.util.bitmap.DisplayImageOptions;
import com.obrarel.util.http.RequestParams;
import com.obrarel.widget.RoundedImageView;
import com.obrarel.widget.pull.AbsBaseAdapter;
import com.obrarel.widget.pull.PullToRefreshListView;

public class DownloadTaskAdapter extends
        AbsBaseAdapter<DownloadTaskBean, DownloadTaskAdapter.Holder> {
    private String yuan;
    private DisplayImageOptions mOptions;

    public DownloadTaskAdapter(Context context,
                               PullToRefreshListView listView, String url, RequestParams param) {
        super(context, listView, url, param);
        yuan = context.getString(R.string.yuan);
        mOptions = DisplayOptions.getOptions(2001);
    }

    @Override
    protected void onDataItemClick(View view, int position) {
        Intent intent = new Intent(mContext, DownloadDetailActivity.class);
        // The position is passed on so the list can drop this row after a finished download; the
        // cast requires the adapter to be built with a DownloadTaskActivity context.
        intent.putExtra(DownloadTaskActivity.DOWNLOAD_LIST_POSITION, position);
        intent.putExtra(DownloadDetailActivity.APP_ID_KEY, getItem(position).AppId);
        ((DownloadTaskActivity) mContext).startActivityForResult(intent, DownloadTaskActivity.DOWNLOAD_LIST_REQUEST_CODE);
    }

    @Override
    protected void setViewContent(Holder holder, DownloadTaskBean item, int position) {
        mImageLoader.displayImage(item.IconUrl, holder.mImage, mOptions);
        holder.mName.setText(item.Name);
        holder.mDescription.setText(item.Description);
        // A TaskPrice of 2 shows as "+2" followed by the yuan string.
        holder.mPrice.setText("+" + item.TaskPrice + yuan);
    }

    @Override
    protected View createItem() {
        return mInflater.inflate(R.layout.layout_download_item, null);
    }

    @Override
    protected Holder initHolder(View view) {
        Holder holder = new Holder();
        holder.mImage = (RoundedImageView) view.findViewById(R.id.download_image);
        holder.mName = (TextView) view.findViewById(R.id.download_name);
        holder.mDescription = (TextView) view.findViewById(R.id.download_description);
        holder.mPrice = (TextView) view.findViewById(R.id.download_price);
        return holder;
    }

    @Override
    protected void onSuccess(String json) {
        try {
            Gson gson = new Gson();
            PageBean<DownloadTaskBean> page = gson.fromJson(
                    json,
                    new TypeToken<PageBean<DownloadTaskBean>>() {
                    }.getType());
            if (page != null) {
                // The flag is true when PageIndex equals TotalPage - 1, e.g. index 2 of 3 pages,
                // which treats PageIndex as counted from 0.
                addListData(page.Pages, page.PageIndex == page.TotalPage - 1);
            } else {
                addListData(null, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null parse result or any parse exception appends nothing and passes true.
            addListData(null, true);
        }

    }

    /**
     * Holds the four row views that initHolder looks up once per created row.
     */
    class Holder {
        public TextView mDescription;
        public TextView mName;
        public TextView mPrice;
        public RoundedImageView mImage;
    }
}
