/*
 * Date picker dialog. onCreate seeds the DatePicker from the constructor's string through parse.
 * The left button just closes; the right button formats the picked date, passes it to the listener
 * if one is set, and closes.
 */
package com.obrarel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.obrarel.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日期选择对话框, 结果格式 yyyy-MM-dd
 */
public class TimeDialog extends Dialog {

	public interface onFinishListener {
		void onFinish(String time);
	}

	private String mDate;
	private onFinishListener mListener;

	/** @param date 初始日期, 无法识别时为今天 */
	public TimeDialog(Context context, String date) {
		super(context, R.style.dialog);
		mDate = date;
	}

	public void setFinishListener(onFinishListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_time_picker);
		final DatePicker picker = (DatePicker) findViewById(R.id.date_picker);
		Calendar calendar = parse(mDate);
		picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		findViewById(R.id.left_Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.right_Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clearFocus commits a value still being typed into the picker's fields before it
				// is read.
				picker.clearFocus();
				// The picker's month is 0-based, hence + 1; zero padding turns month index 0 and
				// day 5 into "01" and "05", and Locale.US keeps the digits ASCII.
				String time = String.format(Locale.US, "%04d-%02d-%02d", picker.getYear(),
						picker.getMonth() + 1, picker.getDayOfMonth());
				if (mListener != null) {
					mListener.onFinish(time);
				}
				dismiss();
			}
		});
	}

	/** 取字符串中的 年-月-日(任意分隔符), 不合法则为今天 */
	private static Calendar parse(String date) {
		Calendar today = Calendar.getInstance();
		if (date == null) {
			return today;
		}
		// The first match anywhere in the string is taken: a four-digit year, then a one- or
		// two-digit month and day, each separated by any single non-digit.
		Matcher m = Pattern.compile("(\\d{4})\\D(\\d{1,2})\\D(\\d{1,2})").matcher(date);
		if (!m.find()) {
			return today;
		}
		// clear resets the time of day and every other field, so only the parsed year, month and
		// day are set.
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Non-lenient mode rejects month 13, or day 31 in a 30-day month, instead of rolling it
		// into the next month.
		calendar.setLenient(false);
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
				Integer.parseInt(m.group(3)));
		try {
			// Reading the time forces the fields to be validated and throws
			// IllegalArgumentException for an invalid date.
			calendar.getTimeInMillis();
			return calendar;
		} catch (IllegalArgumentException e) {
			return today;
		}
	}
}
