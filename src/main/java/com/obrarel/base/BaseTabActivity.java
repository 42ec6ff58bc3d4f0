/*
 * Tab pages replace the base layout with activity_base_tab, look up the pager and both tab bars,
 * and then call the subclass's init. setType must be called before addViews, because addViews
 * builds top or bottom tabs from mType. addViews creates one fragment per class by reflection,
 * builds the tab row, and installs a FragmentPagerAdapter over mFragments. The page listener then
 * keeps the sliding indicator, the selected title or checked radio button, and onPageChanged in
 * step with the pager, while tab clicks move the pager in turn.
 */
package com.obrarel.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrarel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 多标签页面基类: 标题栏 + ViewPager + 顶部文字标签(默认) 或 底部图标标签(type 2)
 */
public abstract class BaseTabActivity extends BaseActivity {

	protected static final int TYPE_BUTTOM = 2;

	private int mType;
	private int mTabWidth;
	private ViewPager mPager;
	private View mTopTab;
	private LinearLayout mTxtContent;
	private ImageView mScrollImg;
	private View mButtomContent;
	private RadioGroup mRadioGroup;
	private List<Fragment> mFragments = new ArrayList<Fragment>();

	@Override
	public void addViewIntoContent() {
		// 自带标题栏(head)的布局替换基础布局, 标题方法作用于它
		setContentView(R.layout.activity_base_tab);
		// The setContentView call above re-ran onContentChanged, so mBaseContent and the title-bar
		// fields now point into this layout.
		mPager = (ViewPager) findViewById(R.id.tab_content_view_pager);
		mTopTab = findViewById(R.id.top_tab_content);
		mTxtContent = (LinearLayout) findViewById(R.id.txt_content);
		mScrollImg = (ImageView) findViewById(R.id.tab_scroll_img);
		mButtomContent = findViewById(R.id.buttom_content);
		mRadioGroup = (RadioGroup) findViewById(R.id.buttom_tab_content);
		init();
	}

	public abstract void init();

	/** 切换到 position 页后调用 */
	public abstract void onPageChanged(int position);

	/** 2: 底部图标标签; 其他: 顶部文字标签 */
	public void setType(int type) {
		// Without this call mType stays 0, which gives top text tabs, but neither bar's visibility
		// is changed from what the layout sets.
		mType = type;
		showView(mButtomContent, type == TYPE_BUTTOM);
		showView(mTopTab, type != TYPE_BUTTOM);
	}

	/**
	 * @param titles 标签文字
	 * @param args 各页的参数(setArguments), 可为 null
	 * @param icons 底部标签图标(drawableTop)
	 * @param fragments 各页的类, 反射创建
	 */
	public void addViews(String[] titles, Bundle[] args, int[] icons,
			List<Class<? extends Fragment>> fragments) throws Exception {
		// Clearing the list means a repeated call rebuilds the pages instead of appending to them.
		mFragments.clear();
		for (int i = 0; i < fragments.size(); i++) {
			// newInstance needs a public no-argument constructor; any failure is passed to the
			// caller through throws Exception.
			Fragment fragment = fragments.get(i).newInstance();
			// args is indexed in parallel with fragments, so a non-null args array must be at
			// least as long as the list.
			if (args != null && args[i] != null) {
				fragment.setArguments(args[i]);
			}
			mFragments.add(fragment);
		}
		if (mType == TYPE_BUTTOM) {
			addButtomTabs(titles, icons);
		} else {
			addTopTabs(titles);
		}
		// 所有页常驻, 不销毁
		mPager.setOffscreenPageLimit(Math.max(1, mFragments.size() - 1));
		// The page limit set above keeps every page alive: 4 pages give a limit of 3, and a single
		// page gives 1, the smallest limit ViewPager accepts. The adapter serves pages straight
		// from mFragments.
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// 页面恢复时 FragmentManager 返回已有实例, 以它为准
				Fragment fragment = (Fragment) super.instantiateItem(container, position);
				// getItem is used only when the FragmentManager has no fragment for this slot;
				// after recreation, its existing instance replaces the one made by reflection, so
				// getCurrentFragment returns the attached fragment.
				mFragments.set(position, fragment);
				return fragment;
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				if (mType != TYPE_BUTTOM && mScrollImg != null) {
					// For example, with a 270 px tab width, halfway from page 1 to page 2 the
					// indicator sits at (1 + 0.5) × 270 = 405 px.
					mScrollImg.setTranslationX((position + offset) * mTabWidth);
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Checking the button fires the radio listener, which finds the index equal to the
				// current item and does nothing, so no loop starts.
				if (mType == TYPE_BUTTOM) {
					((RadioButton) mRadioGroup.getChildAt(position)).setChecked(true);
				} else {
					selectTitle(position);
				}
				onPageChanged(position);
			}
		});
	}

	private void addButtomTabs(String[] titles, int[] icons) {
		// Old buttons are removed so that calling addViews again does not stack tabs.
		mRadioGroup.removeAllViews();
		for (int i = 0; i < titles.length; i++) {
			RadioButton button = (RadioButton) getLayoutInflater().inflate(
					R.layout.layout_buttom_radiobutton, mRadioGroup, false);
			button.setText(titles[i]);
			if (icons != null) {
				// icons runs parallel to titles, and each icon is drawn above its text.
				button.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
			}
			// A width of 0 with weight 1 splits the bar evenly among the buttons.
			mRadioGroup.addView(button, new RadioGroup.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		((RadioButton) mRadioGroup.getChildAt(0)).setChecked(true);
		// On the first build, this listener is attached only after the first button is checked, so
		// that initial check does not move the pager.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int index = group.indexOfChild(group.findViewById(checkedId));
				// indexOfChild gives -1 when the checked id is not a child; comparing with the
				// current item skips redundant page changes.
				if (index >= 0 && index != mPager.getCurrentItem()) {
					// Bottom tabs jump without the smooth scroll that top tab clicks use.
					mPager.setCurrentItem(index, false);
				}
			}
		});
	}

	private void addTopTabs(String[] titles) {
		mTxtContent.removeAllViews();
		for (int i = 0; i < titles.length; i++) {
			View item = getLayoutInflater().inflate(R.layout.layout_tab_title_item, mTxtContent, false);
			((TextView) item.findViewById(R.id.title_item_text)).setText(titles[i]);
			final int index = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(index);
				}
			});
			mTxtContent.addView(item, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// 滑块宽度 = 一个标签宽
		mTabWidth = getResources().getDisplayMetrics().widthPixels / Math.max(1, titles.length);
		// The width is the screen width divided by the tab count, e.g. 1080 px / 4 = 270 px;
		// Math.max stops zero titles from dividing by zero. This assumes the bar spans the whole
		// screen.
		mScrollImg.getLayoutParams().width = mTabWidth;
		mScrollImg.requestLayout();
		selectTitle(0);
	}

	private void selectTitle(int position) {
		for (int i = 0; i < mTxtContent.getChildCount(); i++) {
			// Only the child at position ends up selected; all others are cleared.
			mTxtContent.getChildAt(i).setSelected(i == position);
		}
	}

	/** 标签栏背景透明度 0-255 */
	public void setTabBgAlpha(int alpha) {
		View bar = mType == TYPE_BUTTOM ? mButtomContent : mTopTab;
		if (bar != null && bar.getBackground() != null) {
			// mutate keeps this alpha change from reaching other views that share the same
			// background drawable.
			bar.getBackground().mutate().setAlpha(alpha);
		}
	}

	public int getCurrentPosition() {
		return mPager.getCurrentItem();
	}

	/** 当前页, 不是 BaseFragment 时为 null */
	public BaseFragment getCurrentFragment() {
		int position = mPager.getCurrentItem();
		// The bounds check covers the time before addViews, when the list is empty but the current
		// item is 0.
		if (position < mFragments.size() && mFragments.get(position) instanceof BaseFragment) {
			return (BaseFragment) mFragments.get(position);
		}
		return null;
	}
}
