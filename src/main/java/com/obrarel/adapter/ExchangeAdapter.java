/*
 * Shows paged exchange items fetched from the url and params handed to AbsBaseAdapter, which
 * supplies the inflater, image loader, bean list and paging call used here. onSuccess parses each
 * response into a PageBean and passes its items to addListData. createItem and initHolder build a
 * reusable row, and setViewContent fills its image, description and price. Tapping a row opens
 * ExchangeDetailActivity with the tapped bean.
 */
package com.obrarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.R;
import com.obrarel.base.PageBean;
import com.obrarel.bean.ExchangeBean;
import com.obrarel.main.ExchangeDetailActivity;
import com.obrarel.util.DisplayOptions;
import com.obrarel.util.bitmap.DisplayImageOptions;
import com.obrarel.util.http.RequestParams;
import com.obrarel.widget.RoundedImageView;
import com.obrarel.widget.pull.AbsBaseAdapter;
import com.obrarel.widget.pull.PullToRefreshListView;

public class ExchangeAdapter extends AbsBaseAdapter<ExchangeBean, ExchangeAdapter.Holder> {

	private String yuan;
	private DisplayImageOptions mOptions;

	public ExchangeAdapter(Context context, PullToRefreshListView refreshView, String url, RequestParams params) {
		super(context, refreshView, url, params);
		yuan = context.getResources().getString(R.string.yuan);
		mOptions = DisplayOptions.getOptions(2001);
	}

	@Override
	protected void onDataItemClick(View view, int dataPosition) {
		Intent intent = new Intent(mContext, ExchangeDetailActivity.class);
		// The whole bean is passed as an extra, so the detail screen reads it back under
		// EXCHANGE_KEY instead of fetching it again.
		intent.putExtra(ExchangeDetailActivity.EXCHANGE_KEY, mBeanList.get(dataPosition));
		mContext.startActivity(intent);
	}

	@Override
	protected void setViewContent(Holder holder, ExchangeBean bean, int position) {
		mImageLoader.displayImage(bean.PictureUrl, holder.image, mOptions);
		holder.itemName.setText(bean.Description);
		holder.price.setText(bean.Price + yuan);
	}

	@Override
	protected View createItem() {
		return mInflater.inflate(R.layout.layout_exchange_item, null);
	}

	@Override
	protected Holder initHolder(View convertView) {
		Holder holder = new Holder();
		holder.image = (RoundedImageView) convertView.findViewById(R.id.left_image);
		holder.price = (TextView) convertView.findViewById(R.id.mid_price);
		holder.itemName = (TextView) convertView.findViewById(R.id.mid_description);
		return holder;
	}

	@Override
	protected void onSuccess(String result) {
		try {
			PageBean<ExchangeBean> pageBean = new Gson().fromJson(result, new TypeToken<PageBean<ExchangeBean>>() {
			}.getType());
			if (pageBean != null) {
				// The second argument is true only on the last page. PageIndex is compared with
				// TotalPage - 1, so it counts from zero: with TotalPage 3, PageIndex 2 is the last
				// page.
				addListData(pageBean.Pages, pageBean.PageIndex == pageBean.TotalPage - 1);
			} else {
				// A null page and any parse exception both end in addListData(null, true), the
				// same flag value used for a last page.
				addListData(null, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			addListData(null, true);
		}
	}

	class Holder {
		RoundedImageView image;
		TextView price;
		TextView itemName;
	}

}
