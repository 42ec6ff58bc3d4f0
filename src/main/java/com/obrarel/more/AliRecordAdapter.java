/*
 * Fills a pull-to-refresh list with Alipay exchange records. The base adapter requests the given
 * URL and passes the raw response to onSuccess. onSuccess parses one PageBean page with Gson and
 * hands its rows to addListData. Rows are drawn through createItem, initHolder and setViewContent.
 * Tapping a row sends that record to AliRecordDetailActivity as a Serializable extra.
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
import com.obrarel.base.BaseBean;
import com.obrarel.base.PageBean;
import com.obrarel.util.TimeUtil;
import com.obrarel.util.http.RequestParams;
import com.obrarel.widget.pull.AbsBaseAdapter;
import com.obrarel.widget.pull.PullToRefreshListView;

/** 支付宝兑换记录adapter */
public class AliRecordAdapter extends AbsBaseAdapter<AliRecordAdapter.AlipayRecordBean, AliRecordAdapter.Holder> {

	public AliRecordAdapter(Context context, PullToRefreshListView listView, String url, RequestParams param) {
		super(context, listView, url, param);

	}

	@Override
	protected void onDataItemClick(View v, int position) {
		Intent intent = new Intent(mContext, AliRecordDetailActivity.class);
		// The bean is stored under ALIPAY_DETAIL, and the detail screen reads it back with the
		// same key.
		intent.putExtra(AliRecordDetailActivity.ALIPAY_DETAIL, mBeanList.get(position));
		mContext.startActivity(intent);
	}

	@Override
	protected void setViewContent(Holder holder, AlipayRecordBean entity, int position) {
		// Every row shows the same Alipay icon, unlike exchange records, which load a picture per
		// item.
		holder.image.setImageResource(R.drawable.icon_alipay);
		holder.name.setText(entity.Description);
		holder.time.setText(TimeUtil.formatDate(entity.Time, "yyyy-MM-dd"));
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
		// The shared layout_exchange_item is also used by ExRecordAdapter, so the date goes into
		// the view whose id is mid_price.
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
		PageBean<AlipayRecordBean> page;
		try {
			Gson gson = new Gson();
			page = gson.fromJson(s, new TypeToken<PageBean<AlipayRecordBean>>() {
			}.getType());
			if (page != null && page.Pages != null) {
				// The second argument is true on the final page. The check treats PageIndex as
				// counting from zero, so with TotalPage 3 the page with index 2 is the last.
				addListData(page.Pages, page.PageIndex == page.TotalPage - 1);
			} else {
				// A null page or a null row list passes no rows and flags the last page; the catch
				// below does the same when parsing throws.
				addListData(null, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			addListData(null, true);
		}
	}

	/**
	 * Gson fills the fields by reflection from JSON keys of the same names. In the detail screen,
	 * Status selects an entry of record_status.
	 */
	class AlipayRecordBean extends BaseBean {
		private static final long serialVersionUID = -6938885497660320460L;
		public String Account;
		public double Money;
		public int Status;
		public String Time;
		public String Description;

	}

}
