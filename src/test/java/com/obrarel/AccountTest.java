package com.obrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrarel.main.FillInInfoActivity;
import com.obrarel.main.LoginActivity;
import com.obrarel.main.MainActivity;
import com.obrarel.main.MainFragment;
import com.obrarel.more.MyAccountActivity;
import com.obrarel.more.SetAlipayAccountActivity;
import com.obrarel.util.Md5Util;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.http.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Random;

import stub.server.StubServer;

/** 账号：登录与退出、注册（完善资料）与找回密码、我的账户 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private final StubServer mServer = Host.server();
	private final SharedPreferencesUtil mPrefs = SharedPreferencesUtil.getInstance(Host.app());

	@Test
	public void logInThenLogOut() {
		Activity login = Host.launch(new Intent(Host.app(), LoginActivity.class));
		int pending = HttpUtil.mHandlerMap.size();
		type(login, R.id.et_edit_account, "1380000000");
		type(login, R.id.et_edit_password, "654321");
		assertToast(login, R.id.btn_login, Host.app().getString(R.string.input_right_phone));
		type(login, R.id.et_edit_account, "13800000002");
		type(login, R.id.et_edit_password, "65432");
		assertToast(login, R.id.btn_login, Host.app().getString(R.string.input_right_password));
		assertEquals(pending, HttpUtil.mHandlerMap.size()); // 没有发出请求
		type(login, R.id.et_edit_password, "000000");
		assertToast(login, R.id.btn_login, "密码错误");
		type(login, R.id.et_edit_password, "654321");
		click(login, R.id.btn_login);
		Activity main = Host.launch(started(MainActivity.class));
		assertEquals("13800000002", mPrefs.getString("UserPhone", ""));
		assertEquals("654321", mPrefs.getString("UserPwd", ""));

		((RadioGroup) main.findViewById(R.id.buttom_tab_content)).getChildAt(3).performClick();
		click(main, R.id.login_out);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
		started(LoginActivity.class);
		assertEquals("", mPrefs.getString("UserPwd", ""));
	}

	@Test
	public void registerFillInThenResetPassword() {
		String phone = newPhone();
		Activity fill = Host.launch(register(phone));
		type(fill, R.id.register_nick_name, "小红");
		fill.findViewById(R.id.info_sex_woman).performClick();
		click(fill, R.id.btn_register_finish);
		started(MainActivity.class);
		// 资料记在新账号下：注册即登录
		assertTrue(mServer.userInfo(phone), mServer.userInfo(phone).contains("\"Sex\":1,\"NickName\":\"小红\""));

		Activity login = Host.launch(new Intent(Host.app(), LoginActivity.class));
		click(login, R.id.forget_pwd);
		steps(Host.launch(started(null)), phone, "xyz789");
		login = Host.launch(started(LoginActivity.class));
		assertEquals("密码已重置，请重新登录", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_edit_account, phone);
		type(login, R.id.et_edit_password, "abc123");
		assertToast(login, R.id.btn_login, "密码错误");
		type(login, R.id.et_edit_password, "xyz789");
		click(login, R.id.btn_login);
		started(MainActivity.class);
	}

	@Test
	public void myAccountEditsReachServer() {
		String phone = newPhone();
		Activity fill = Host.launch(register(phone));
		click(fill, R.id.right_view); // 跳过
		Activity main = Host.launch(started(MainActivity.class));
		((RadioGroup) main.findViewById(R.id.buttom_tab_content)).getChildAt(3).performClick();
		click(main, R.id.layout_my_account);
		ActivityController<MyAccountActivity> c = myAccount();
		MyAccountActivity account = c.get();
		assertEquals(phone, text(account, R.id.tv_phone_number));
		assertEquals("男", text(account, R.id.tv_sex));

		click(account, R.id.account_alipay);
		Intent request = started(SetAlipayAccountActivity.class);
		Activity alipay = Host.launch(request);
		type(alipay, R.id.et_alipay_account, "abc");
		assertToast(alipay, R.id.btn_set_account, Host.app().getString(R.string.error_alipay_account));
		type(alipay, R.id.et_alipay_account, "me@mail.example.com");
		click(alipay, R.id.btn_set_account);
		shadowOf(account).receiveResult(request, shadowOf(alipay).getResultCode(), shadowOf(alipay).getResultIntent());
		click(account, R.id.account_sex);
		click(account, R.id.account_birthday);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(1995, 5, 15);
		dialog.findViewById(R.id.right_Button).performClick();
		assertEquals("1995-06-15", text(account, R.id.tv_birthday));
		click(account, R.id.left_view);
		c.pause().stop().destroy();
		String edited = "\"PayAccount\":\"me@mail.example.com\",\"Sex\":1,\"NickName\":\"\",\"Birthday\":\"1995-06-15\"";
		assertTrue(mServer.userInfo(phone), Host.waitFor(() -> mServer.userInfo(phone).contains(edited), 10000));

		click(main, R.id.layout_my_account);
		c = myAccount();
		account = c.get();
		assertEquals("me@mail.example.com", text(account, R.id.tv_alipay));
		assertEquals("女", text(account, R.id.tv_sex));
		assertEquals("1995-06-15", text(account, R.id.tv_birthday));

		// 会话过期时改了再离开：提交失败只重试一次
		click(account, R.id.account_sex);
		mServer.expireSessions();
		int calls = mServer.calls("resetInfo");
		c.pause().stop().destroy();
		assertTrue(Host.waitFor(() -> mServer.calls("resetInfo") >= calls + 2, 10000));
		Host.idle(500);
		assertEquals(calls + 2, mServer.calls("resetInfo"));
		// 资料没取到、也没有缓存时离开：不提交空资料
		new File(MainFragment.CACHE_ACCOUNT).delete();
		click(main, R.id.layout_my_account);
		c = myAccount();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.base_failed).getVisibility());
		assertNotNull(Host.post("login", "UserName", phone, "UserPwd", Md5Util.md5("abc123")));
		c.pause().stop().destroy();
		Host.idle(500);
		assertEquals(calls + 2, mServer.calls("resetInfo"));
		assertTrue(mServer.userInfo(phone).contains(edited));
	}

	/** 从登录页注册一个新手机号，返回应用随后打开的 FillInInfoActivity */
	private Intent register(String phone) {
		Activity login = Host.launch(new Intent(Host.app(), LoginActivity.class));
		click(login, R.id.register_bottom);
		Activity reg = Host.launch(started(null));
		type(reg, R.id.register_phone, phone);
		assertToast(reg, R.id.first_next, Host.app().getString(R.string.lincese_tip));
		reg.findViewById(R.id.first_lincse).performClick();
		steps(reg, phone, "abc123");
		Intent fill = started(FillInInfoActivity.class);
		assertEquals(phone, mPrefs.getString("UserPhone", ""));
		assertEquals("abc123", mPrefs.getString("UserPwd", ""));
		return fill;
	}

	/** RegisterActivity 的三步：手机号 → 验证码（先错后对）→ 密码 */
	private void steps(Activity reg, String phone, String pwd) {
		type(reg, R.id.register_phone, phone);
		click(reg, R.id.first_next);
		assertTrue(Host.waitFor(() -> reg.findViewById(R.id.second_step).getVisibility() == View.VISIBLE, 10000));
		assertEquals(phone, text(reg, R.id.phone_txt));
		String code = mServer.lastCode(phone);
		type(reg, R.id.register_code, code.substring(0, 5) + (code.endsWith("0") ? "1" : "0"));
		assertToast(reg, R.id.second_next, "验证码错误");
		type(reg, R.id.register_code, code);
		click(reg, R.id.second_next);
		assertTrue(Host.waitFor(() -> reg.findViewById(R.id.third_step).getVisibility() == View.VISIBLE, 10000));
		type(reg, R.id.register_pwd, pwd);
		click(reg, R.id.third_next);
	}

	private ActivityController<MyAccountActivity> myAccount() {
		ActivityController<MyAccountActivity> c = Robolectric.buildActivity(MyAccountActivity.class,
				started(MyAccountActivity.class)).setup();
		View progress = c.get().findViewById(R.id.base_progress);
		assertTrue(Host.waitFor(() -> progress.getVisibility() != View.VISIBLE, 10000));
		return c;
	}

	/** 应用打开的下一个页面（cls 不为 null 时检查它的类） */
	private static Intent started(Class<?> cls) {
		Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(() -> (next[0] = Host.nextStarted()) != null, 10000));
		if (cls != null) {
			assertEquals(cls.getName(), next[0].getComponent().getClassName());
		}
		return next[0];
	}

	private static String newPhone() {
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	/** 像用户一样：先点中输入框再输入 */
	private static void type(Activity a, int id, String s) {
		TextView v = (TextView) a.findViewById(id);
		v.requestFocus();
		v.setText(s);
	}

	private static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertToast(Activity a, int id, String toast) {
		ShadowToast.reset();
		click(a, id);
		assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}
}
