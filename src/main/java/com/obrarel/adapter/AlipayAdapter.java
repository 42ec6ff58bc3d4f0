/*
 * Backs a list of AlipayListBean rows in which exactly one row is marked as chosen, tracked by a
 * single index rather than by per-item state. getView reuses row views through a Holder kept in
 * the view tag, and setData fills the price, description and check box from that index.
 * setCheckPosition moves the mark and redraws the list, and getCheckId and getCheckPrice read the
 * chosen row back.
 */
package com.obrarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obrarel.R;
import com.obrarel.bean.AlipayListBean;

import java.util.List;

public class AlipayAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Starts at 0, so the first row counts as chosen before any tap, and getCheckId and
	 * getCheckPrice throw on an empty list.
	 */
	private int mCheckPosition = 0;
	private String yuan;
	private List<AlipayListBean> mData;

	public AlipayAdapter(Context context, List<AlipayListBean> list) {
		mInflater = LayoutInflater.from(context);
		yuan = context.getResources().getString(R.string.yuan);
		mData = list;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setCheckPosition(int position) {
		this.mCheckPosition = position;
		// The check state lives only in this index, so without a redraw the previously ticked row
		// stays ticked on screen.
		this.notifyDataSetChanged();
	}

	public String getCheckId() {
		return mData.get(mCheckPosition).Id;
	}

	public double getCheckPrice() {
		return mData.get(mCheckPosition).Price;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_alipay_list_item, null);
			holder = new Holder();
			holder.price = (TextView) convertView.findViewById(R.id.mid_price);
			holder.itemName = (TextView) convertView.findViewById(R.id.mid_description);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.right_box);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		setData(holder, position);
		return convertView;
	}

	private void setData(Holder holder, int position) {
		AlipayListBean bean = mData.get(position);
		holder.price.setText(bean.Price + yuan);
		holder.itemName.setText(bean.Description);
		if (mCheckPosition == position) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
	}

	class Holder {
		TextView price;
		TextView itemName;
		CheckBox checkBox;
	}

}
