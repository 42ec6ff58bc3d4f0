/*
 * Covers the money flows against the stub server: banner taps that earn, the exchange list and its
 * detail page, the Alipay withdrawal form, and the income, exchange and withdrawal record screens.
 * Every test registers a fresh account so balances start at zero. earn() taps the banner n times
 * to reach a known balance, and the tests then compare three sources: the server's userInfo, the
 * personal-info cache file read by cachedBalance, and the text on screen. Intents the app queues
 * are drained or popped with Host.nextStarted, so each check sees only the intent its own action
 * caused.
 */
package com.obrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrarel.bean.ExchangeBean;
import com.obrarel.bean.UserInfoBean;
import com.obrarel.contract.SystemValue;
import com.obrarel.business.UserBusiness;
import com.obrarel.main.ExchangeDetailActivity;
import com.obrarel.main.MainActivity;
import com.obrarel.main.MainFragment;
import com.obrarel.main.WebViewActivity;
import com.obrarel.more.AliRecordAdapter;
import com.obrarel.more.AliRecordDetailActivity;
import com.obrarel.more.ExRecordAdapter;
import com.obrarel.more.ExchangeRecordActivity;
import com.obrarel.more.ExchangeRecordDetailActivity;
import com.obrarel.more.IncomeActivity;
import com.obrarel.util.FileUtil;
import com.obrarel.util.Md5Util;
import com.obrarel.widget.CustomViewPager;
import com.obrarel.widget.IndicateView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** 挣钱和花钱：首页横幅与余额、兑换、提现、收支记录，对着替身服务器 */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

	/**
	 * The phone number of the account registered for the current test, used to read its server
	 * balance.
	 */
	private String mPhone;

	@Before
	public void register() {
		// 每个测试一个新注册的账号，余额从 0 开始，不动种子账号
		mPhone = Host.register();
	}

	@Test
	public void mainTabPaysBannerClicks() {
		Activity main = Host.launch(new Intent(Host.app(), MainActivity.class));
		CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.main_banner);
		assertTrue(Host.waitFor(() -> pager.getAdapter() != null, 10000));
		// Three indicator dots, one for each banner.
		assertEquals(3, ((IndicateView) main.findViewById(R.id.main_point)).getChildCount());
		// Discards intents queued during launch, so the next nextStarted returns the one caused by
		// the tap.
		drain();
		tap(pager); // 第一条横幅 Type 1：应用内网页
		Intent web = Host.nextStarted();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.app-host.example/ad/welcome.html", web.getStringExtra(WebViewActivity.URL_KEY));
		// Switches pages without animation, so the next tap lands on the second banner straight
		// away.
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		tap(pager); // 第二条 Type 2：浏览器
		Intent view = Host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.weather-app.example/", view.getDataString());
		// Two taps at 0.05 each give 0.10 on the server.
		assertTrue(Host.waitFor(() -> balance() == 0.10, 10000));
		// 再次进入首页，余额和提现中的钱来自 personnalInfo
		Activity again = Host.launch(new Intent(Host.app(), MainActivity.class));
		assertTrue(Host.waitFor(() -> "0.10".equals(text(again, R.id.tv_account_balanc)), 10000));
		assertEquals("提现中：0.00元", text(again, R.id.tv_freezen_txt));
		// The cache path includes the phone number, so each account keeps its own cached info.
		assertEquals(SystemValue.DATA_CACHE_PATH + mPhone + "personInfo", MainFragment.CACHE_ACCOUNT);
		// 网络慢，回复到达前就离开首页：只缓存，不崩
		Host.server().setSlow(500);
		try {
			Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
			Host.idle(1500);
		} finally {
			Host.server().setSlow(0);
		}
	}

	@Test
	public void exchangeTabBuysACard() {
		// 20 taps × 0.05 = 1.00, exactly the price of the first card, so the balance ends at 0.0.
		earn(20);
		Activity main = Host.launch(new Intent(Host.app(), MainActivity.class));
		ListView list = (ListView) main.findViewById(R.id.pull_to_refresh_list);
		// The first page holds 20 rows.
		assertTrue(Host.waitFor(() -> rows(list) == 20, 10000));
		// 滑到底加载下一页（最后一页）
		assertTrue(scroll(list, 1, () -> rows(list) == 25));
		assertTrue(scroll(list, -1, () -> list.getFirstVisiblePosition() == 0));
		// 下拉刷新：回到第一页
		pull(list);
		assertTrue(Host.waitFor(() -> rows(list) == 20, 10000));
		// 点第一项（1 元话费卡）进详情，确认兑换
		drain();
		// Clicks the first data row, which sits right after the header views.
		list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
		Activity detail = Host.launch(Host.nextStarted());
		assertEquals(ExchangeDetailActivity.class, detail.getClass());
		// On success the text shows a 16-digit card number and a 10-digit password.
		assertTrue(confirm(detail).matches("您已成功兑换话费充值卡 1元\n卡号：\\d{16}\n密码：\\d{10}"));
		assertEquals(0.0, balance(), 0.001);
		assertTrue(Host.waitFor(() -> cachedBalance() == 0.0, 10000));
		// 余额不够（种子账号 13800000002 没钱）：提示服务器的 Msg
		assertNotNull(Host.post("login", "UserName", "13800000002", "UserPwd", Md5Util.md5("654321")));
		Intent intent = new Intent(Host.app(), ExchangeDetailActivity.class);
		// Reuses an item from the loaded list, the eighth data row, as the goods to buy.
		intent.putExtra(ExchangeDetailActivity.EXCHANGE_KEY, (ExchangeBean) list.getItemAtPosition(list.getHeaderViewsCount() + 7));
		Activity poor = Host.launch(intent);
		// confirm() returns empty text when the exchange fails.
		assertEquals("", confirm(poor));
		assertEquals("余额不足，无法兑换", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, poor.findViewById(R.id.success_content).getVisibility());
	}

	@Test
	public void withdrawTabChecksAndSends() {
		// 200 taps × 0.05 = 10.00.
		earn(200);
		// 重新进入应用：首页取到最新余额 10 元
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Activity main = controller.get();
		assertTrue(Host.waitFor(() -> cachedBalance() == 10.0, 10000));
		ListView amounts = (ListView) main.findViewById(R.id.alipay_list);
		assertTrue(Host.waitFor(() -> amounts.getAdapter() != null, 10000));
		assertEquals(4, amounts.getCount());
		TextView account = (TextView) main.findViewById(R.id.alipay_account);
		View send = main.findViewById(R.id.btn_alipay_money);
		String bad = main.getString(R.string.error_alipay_account);
		// An empty account and a malformed one must both raise the same error toast.
		send.performClick(); // 空账号
		assertEquals(bad, ShadowToast.getTextOfLatestToast());
		account.setText("alipay@");
		send.performClick();
		assertEquals(bad, ShadowToast.getTextOfLatestToast());
		account.setText("pay@example.com");
		// The option at index 1 is 20, which is more than the 10 available.
		amounts.performItemClick(amounts.getChildAt(1), 1, 1); // 20 元，余额只有 10 元
		send.performClick();
		assertEquals(main.getString(R.string.alipay_money_more), ShadowToast.getTextOfLatestToast());
		// The first option is the 10 that later shows as being withdrawn.
		amounts.performItemClick(amounts.getChildAt(0), 0, 0);
		send.performClick();
		assertTrue(Host.waitFor(() -> "提现申请已提交，请等待审核".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The account field is cleared once the request is accepted.
		assertEquals("", account.getText().toString());
		assertTrue(Host.waitFor(() -> cachedBalance() == 0.0, 10000));
		// 回到首页：余额和提现中的钱
		controller.pause().resume();
		assertEquals("0.00", text(main, R.id.tv_account_balanc));
		assertEquals("提现中：10.00元", text(main, R.id.tv_freezen_txt));
	}

	@Test
	public void recordsShowIncomeExchangesAndWithdrawals() {
		// 220 taps × 0.05 = 11.00; the newerTask reward is what lifts the income total below to
		// 11.50.
		earn(220);
		assertNotNull(Host.post("newerTask", "AdId", "1000"));
		ExchangeBean goods = new ExchangeBean();
		goods.Id = "1";
		goods.Description = "话费充值卡 1元";
		Intent buy = new Intent(Host.app(), ExchangeDetailActivity.class);
		// The returned card code is kept to compare with the exchange record's detail later.
		String code = confirm(Host.launch(buy.putExtra(ExchangeDetailActivity.EXCHANGE_KEY, goods)));
		assertNotNull(Host.post("alipayWithdraw", "Id", "1", "Account", "pay@example.com"));
		// 收入记录：按类型汇总，表头是总数
		Activity income = Host.launch(new Intent(Host.app(), IncomeActivity.class));
		ListView list = (ListView) income.findViewById(R.id.pull_to_refresh_list);
		assertTrue(Host.waitFor(() -> rows(list) == 2, 10000));
		// The total counts earnings only: 11.00 from banners plus 0.50 from the task, with one row
		// per income type; the exchange and withdrawal do not reduce it.
		assertEquals("11.50元", text(income, R.id.income_total));
		// 兑换记录和提现记录两个标签，各自打开详情
		Activity records = Host.launch(new Intent(Host.app(), ExchangeRecordActivity.class));
		ListView cards = recordList(records, ExRecordAdapter.class);
		assertTrue(Host.waitFor(() -> rows(cards) == 1, 10000));
		cards.performItemClick(cards.getChildAt(cards.getHeaderViewsCount()), cards.getHeaderViewsCount(), 0);
		Activity card = Host.launch(Host.nextStarted());
		assertEquals(ExchangeRecordDetailActivity.class, card.getClass());
		assertEquals(code, text(card, R.id.record_detail));
		// Tapping the withdrawal tab moves the pager to page 1.
		records.findViewById(R.id.alipay_record_tab).performClick();
		assertEquals(1, ((ViewPager) records.findViewById(R.id.record_pager)).getCurrentItem());
		ListView draws = recordList(records, AliRecordAdapter.class);
		assertTrue(Host.waitFor(() -> rows(draws) == 1, 10000));
		draws.performItemClick(draws.getChildAt(draws.getHeaderViewsCount()), draws.getHeaderViewsCount(), 0);
		Activity draw = Host.launch(Host.nextStarted());
		assertEquals(AliRecordDetailActivity.class, draw.getClass());
		assertEquals("账号：pay@example.com\n金额：10.00元\n状态：待审核", text(draw, R.id.record_detail));
		// 页面重建（如旋转屏幕）后列表照样取到记录
		ActivityController<ExchangeRecordActivity> rebuilt = Robolectric.buildActivity(ExchangeRecordActivity.class).setup().recreate();
		ListView cardsAgain = recordList(rebuilt.get(), ExRecordAdapter.class);
		assertTrue(Host.waitFor(() -> rows(cardsAgain) == 1, 10000));
	}

	// ---------- helpers ----------

	/** 兑换详情里确认兑换，返回显示的卡号密码（失败时为空） */
	private static String confirm(Activity detail) {
		// Clears old toasts so the wait only reacts to a toast raised by this confirmation.
		ShadowToast.reset();
		detail.findViewById(R.id.detail_sure_exchange).performClick();
		// The right button of the confirmation dialog confirms the exchange.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
		assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null || text(detail, R.id.exchange_code_detail).length() > 0, 10000));
		return text(detail, R.id.exchange_code_detail);
	}

	/** 记录页里用这种 adapter 的列表 */
	private static ListView recordList(Activity a, Class<?> adapter) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.record_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.pull_to_refresh_list);
			// Each record list's adapter is wrapped in a HeaderViewListAdapter, so the wrapped
			// adapter is the one compared with the requested type.
			if (adapter.isInstance(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())) {
				return list;
			}
		}
		throw new AssertionError("no list of " + adapter.getSimpleName());
	}

	/** 用首页横幅挣钱：点 n 次（每次 0.05 元），等服务器记账 */
	private void earn(int n) {
		Activity main = Host.launch(new Intent(Host.app(), MainActivity.class));
		CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.main_banner);
		assertTrue(Host.waitFor(() -> pager.getAdapter() != null, 10000));
		// The target is the current server balance plus n × 0.05, e.g. 0 + 20 × 0.05 = 1.00.
		double target = balance() + n * 0.05;
		for (int i = 0; i < n; i++) {
			tap(pager);
			// Every 20 taps the looper is idled briefly so the queued click requests get going.
			if (i % 20 == 19) {
				Host.idle(20);
			}
		}
		// Up to 30 seconds for all requests to be credited; the 0.001 tolerance absorbs
		// floating-point rounding.
		assertTrue(Host.waitFor(() -> Math.abs(balance() - target) < 0.001, 30000));
		drain();
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart, which makes a click rather than a drag.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
	}

	/** 一下一下地滑动列表（dir 1 向下，-1 向上），直到条件成立 */
	private static boolean scroll(ListView list, int dir, BooleanSupplier until) {
		for (int i = 0; i < 50 && !until.getAsBoolean(); i++) {
			// At most 50 steps of half the list height each; after that the final wait decides the
			// result.
			list.scrollListBy(dir * list.getHeight() / 2);
			Host.idle(50);
		}
		return Host.waitFor(until, 10000);
	}

	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Drags from y=10 down to 600 in 60-pixel steps, then releases at 600.
		for (int y = 60; y <= 600; y += 60) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	private static void drain() {
		// Pops every queued start intent until none is left.
		while (Host.nextStarted() != null) {
		}
	}

	private double balance() {
		try {
			return new JSONObject(Host.server().userInfo(mPhone)).getDouble("AccountBalance");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 应用缓存的个人信息里的余额 */
	private static double cachedBalance() {
		// Returns -1 when parseBean gives null, a value that no check waits for.
		UserInfoBean info = UserBusiness.parseBean(FileUtil.readFileByLines(MainFragment.CACHE_ACCOUNT));
		return info == null ? -1 : info.AccountBalance;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
