/*
 * Lists income totals by type, with each row showing TypeName and TotalIncome followed by the
 * currency suffix. The response is one JSON array of IncomeBean with no paging, so onSuccess
 * always passes true to addListData. It then hands the same list to a listener set through
 * setReponseListener.
 */
package com.obrarel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.R;
import com.obrarel.util.http.RequestParams;
import com.obrarel.widget.pull.AbsBaseAdapter;
import com.obrarel.widget.pull.PullToRefreshListView;

import java.util.List;

public class IncomeAdapter extends AbsBaseAdapter<IncomeAdapter.IncomeBean, IncomeAdapter.Holder> {

	private String yuan;
	/**
	 * Optional: it stays null until setReponseListener is called, and onSuccess checks for null
	 * before using it.
	 */
	private onReponse mListener;

	public IncomeAdapter(Context context, PullToRefreshListView refreshView, String url, RequestParams params) {
		super(context, refreshView, url, params);
		this.yuan = context.getString(R.string.yuan);
	}

	@Override
	protected void setViewContent(Holder holder, IncomeBean bean, int position) {
		holder.mName.setText(bean.TypeName);
		holder.mTotal.setText(bean.TotalIncome + yuan);
	}

	@Override
	protected View createItem() {
		return mInflater.inflate(R.layout.layout_income_item, null);
	}

	@Override
	protected Holder initHolder(View convertView) {
		Holder holder = new Holder();
		holder.mName = (TextView) convertView.findViewById(R.id.income_name);
		holder.mTotal = (TextView) convertView.findViewById(R.id.income_total);
		return holder;
	}

	@Override
	protected void onSuccess(String result) {
		try {
			List<IncomeBean> dataList = new Gson().fromJson(result, new TypeToken<List<IncomeBean>>() {
			}.getType());
			addListData(dataList, true);
			// The listener runs after addListData and only when parsing succeeds, because the
			// catch branch never calls it.
			if (mListener != null) {
				mListener.onReponse(dataList);
			}
		} catch (Exception e) {
			e.printStackTrace();
			addListData(null, true);
		}
	}

	public void setReponseListener(onReponse listener) {
		this.mListener = listener;
	}

	class Holder {
		TextView mName;
		TextView mTotal;
	}

	/**
	 * Gson fills these fields by JSON key name, so renaming one breaks parsing.
	 */
	public class IncomeBean {
		public int Type;
		public String TypeName;
		public double TotalIncome;
	}

	public interface onReponse {
		void onReponse(List<IncomeBean> dataList);
	}

}
