/*
 * Shows income records in the base list activity, with a header row for the all-time total. init
 * builds the header from the income item layout and creates an IncomeAdapter for the list. init
 * also registers this activity as the adapter's listener. The adapter calls onReponse with loaded
 * records, and onReponse sums them into the header.
 */
package com.obrarel.more;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obrarel.R;
import com.obrarel.adapter.IncomeAdapter;
import com.obrarel.base.BaseListActivity;
import com.obrarel.util.NumberUtil;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewUtils;

import java.util.List;

/** 收入记录 */
public class IncomeActivity extends BaseListActivity implements IncomeAdapter.onReponse {

	private TextView mTvTotal;

	@Override
	public void init() {
		ViewUtils.inject(this);
		setLeftVisibility(View.VISIBLE);
		setTitle(R.string.income_record);

		// The header reuses layout_income_item but enlarges and bolds its texts so that it stands
		// out from the rows.
		View view = View.inflate(this, R.layout.layout_income_item, null);
		TextView tvTip = (TextView) view.findViewById(R.id.income_name);
		tvTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_and_button_size));
		tvTip.setText(R.string.history_total);
		tvTip.setTypeface(Typeface.DEFAULT_BOLD);
		mTvTotal = (TextView) view.findViewById(R.id.income_total);
		mTvTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_and_button_size));
		mTvTotal.setTypeface(Typeface.DEFAULT_BOLD);
		mTvTotal.setTextColor(getResources().getColor(R.color.common_orange));
		// The header is added before the adapter is created; older Android versions accept
		// ListView headers only before setAdapter.
		mListView.addHeaderView(view);

		IncomeAdapter adapter = new IncomeAdapter(this, mListView, "http://api.shop.example/incomeRecord", null);
		adapter.setReponseListener(this);
	}

	@OnClick({ R.id.left_view })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_view:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onReponse(List<IncomeAdapter.IncomeBean> list) {
		// A null list leaves the total as it was.
		if (list == null)
			return;
		double total = 0;
		for (int i = 0; i < list.size(); i++) {
			// TotalIncome is summed over the list passed in. For example, 10.5 and 4.25 give
			// 14.75, shown with two decimals followed by the yuan text.
			total = total + list.get(i).TotalIncome;
		}
		mTvTotal.setText(NumberUtil.doubleToString(total, 2) + getString(R.string.yuan));
	}

}
