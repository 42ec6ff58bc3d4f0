/*
 * Fills a pull-to-refresh list with prize exchange records, given as ExchangeBean rows. The base
 * adapter fetches the URL and hands the response to onSuccess. onSuccess parses a PageBean page
 * and passes its rows to addListData. The holder methods then bind each row. Tapping a row opens
 * ExchangeRecordDetailActivity with that bean as a Serializable extra.
 */
package com.obrarel.more;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.R;
import com.obrarel.base.PageBean;
import com.obrarel.bean.ExchangeBean;
import com.obrarel.util.TimeUtil;
import com.obrarel.util.http.RequestParams;
import com.obrarel.widget.pull.AbsBaseAdapter;
import com.obrarel.widget.pull.PullToRefreshListView;

/** 兑换记录adapter */
public class ExRecordAdapter extends AbsBaseAdapter<ExchangeBean, ExRecordAdapter.Holder> {

	public ExRecordAdapter(Context context, PullToRefreshListView listView, String url, RequestParams param) {
		super(context, listView, url, param);
	}

	@Override
	protected void onDataItemClick(View v, int position) {
		Intent intent = new Intent(mContext, ExchangeRecordDetailActivity.class);
		// The key EXCHANGE_DETAIL is shared with the detail screen, which reads the bean back with
		// it.
		intent.putExtra(ExchangeRecordDetailActivity.EXCHANGE_DETAIL, mBeanList.get(position));
		mContext.startActivity(intent);
	}

	@Override
	protected void setViewContent(Holder holder, ExchangeBean entity, int position) {
		// Each row loads its own picture from PictureUrl through the base class's image loader.
		mImageLoader.displayImage(entity.PictureUrl, holder.image);
		holder.name.setText(entity.Description);
		// Only the date part is shown, in yyyy-MM-dd form.
		holder.time.setText(TimeUtil.formatDate(entity.ExchangeTime, "yyyy-MM-dd"));
	}

	@Override
	protected View createItem() {
		return mInflater.inflate(R.layout.layout_exchange_item, null);
	}

	@Override
	protected Holder initHolder(View convertView) {
		Holder holder = new Holder();
		holder.image = (ImageView) convertView.findViewById(R.id.left_image);
		holder.name = (TextView) convertView.findViewById(R.id.mid_description);
		holder.time = (TextView) convertView.findViewById(R.id.mid_price);
		return holder;
	}

	class Holder {
		ImageView image;
		TextView name;
		TextView time;
	}

	@Override
	protected void onSuccess(String s) {
		PageBean<ExchangeBean> page;
		try {
			Gson gson = new Gson();
			page = gson.fromJson(s, new TypeToken<PageBean<ExchangeBean>>() {
			}.getType());
			if (page != null && page.Pages != null) {
				// This is true only when PageIndex equals TotalPage - 1. With TotalPage 4, page
				// index 3 ends the list.
				addListData(page.Pages, page.PageIndex == page.TotalPage - 1);
			} else {
				// A missing page or a missing row list, and any parse exception below, pass no
				// rows and mark loading finished.
				addListData(null, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			addListData(null, true);
		}
	}

}
