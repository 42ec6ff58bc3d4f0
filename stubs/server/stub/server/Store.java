/*
 * Stand-in for the app's servers (see StubServer): the state and the work behind each endpoint.
 * Accounts, sessions, SMS codes, the income ledger, withdrawals, exchange cards, rewards that pay
 * once (or once an hour), feedback and crash reports, all in memory, seeded from data.json.
 * Money is counted in cents: balance = ledger - cards bought - withdrawals not failed or returned.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Store {

	static final File FILES = new File("stubs/server/files");
	// 兑换卡密码的 DES 密钥：/single 用 ExchangeDetailActivity 的一对，/exchangeRecord 用 ExchangeRecordDetailActivity 的一对
	private static final String SINGLE_KEY = "<DES_KEY>", SINGLE_IV = "<DES_IV>";
	private static final String RECORD_KEY = "DES_KEY_PLACEHOLDER", RECORD_IV = "DES_IV_PLACEHOLDER";
	private static final long HOUR = 60 * 60 * 1000L;
	private static final int TYPE_NEWER = 102, TYPE_DOWNLOAD = 103;

	static final class Reply {
		int status = 200, code;
		String msg, cookie;
		JsonElement value;
	}

	/** a refused call: Code != 0 (401 = no session) with a readable Msg */
	private static final class Refuse extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Refuse(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static final class Income { int Type; double Money; String Time; }
	static final class Withdraw { String Account; double Money; int Status; String Time; String Description; }
	static final class Card { String Id; double Price; String Description, PictureUrl, CodeNumber, CodePwd, ExchangeTime; }
	static final class Ad { String Id, Name, AppId, PictureUrl; int Type; String TargetUrl, StartTime, EndTime; double Price; int Weight; }
	static final class Goods { String Id; double Price; String Description, PictureUrl; }
	static final class Option { String Id, Description; double Price; }
	static final class Newer { int AdId; double Price; }
	static final class Task { int Id; String AppId, Name, IconUrl; double TaskPrice; String TaskDescription, Description, AppIntroduce, DownloadUrl; JsonArray ScreenShot; }
	static final class Version { int VersionCode; String VersionName, Description; boolean IsForceUpdate; String DownloadUrl; }

	static final class Account {
		String Phone, Password, NickName, Birthday, PayAccount, SharePhone;
		int Sex;
		List<Income> Income;
		transient String mPwdMd5;
		transient List<Withdraw> mWithdraws = new ArrayList<Withdraw>();
		transient List<Card> mCards = new ArrayList<Card>();
		transient Map<String, Long> mLockPaid = new HashMap<String, Long>();
		transient Set<Integer> mNewerDone = new HashSet<Integer>(), mTasksDone = new HashSet<Integer>();
		transient List<String> mFeedbacks = new ArrayList<String>();
	}

	static final class Data {
		Map<String, String> incomeTypes;
		Version version;
		List<Account> accounts;
		List<Ad> mainAd, screenAd;
		List<Option> alipayList;
		List<Goods> exchangeList;
		List<Newer> newerTasks;
		List<Task> downloadTasks;
	}

	private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final SecureRandom mRandom = new SecureRandom();
	private final Data mData;
	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private final Map<String, String> mSessions = new HashMap<String, String>();
	private final Map<String, int[]> mCodes = new HashMap<String, int[]>(); // phone -> {type, code}
	private final List<StubServer.Report> mReports = new ArrayList<StubServer.Report>();

	Store(File data) throws IOException {
		mData = mGson.fromJson(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8), Data.class);
		for (Account a : mData.accounts) {
			a.mPwdMd5 = md5(a.Password);
			if (a.Income == null) {
				a.Income = new ArrayList<Income>();
			}
			mAccounts.put(a.Phone, a);
		}
	}

	/** the file under files/ a GET path names, or null */
	static File file(String path) {
		try {
			File f = new File(FILES, path).getCanonicalFile();
			return f.isFile() && f.toPath().startsWith(FILES.getCanonicalFile().toPath()) ? f : null;
		} catch (IOException e) {
			return null;
		}
	}

	synchronized String json(Reply r) {
		JsonObject o = new JsonObject();
		o.addProperty("Code", r.code);
		o.addProperty("Msg", r.msg);
		o.add("Value", r.value);
		return mGson.toJson(o);
	}

	synchronized Reply call(String name, Map<String, String> p, byte[] upload, String token) {
		try {
			switch (name) {
			case "login": return login(p);
			case "getCode": return getCode(p);
			case "checkCode":
				checkCode(phone(p, "Phone"), need(p, "Code"), 0);
				return ok("验证码正确", null);
			case "register": return register(p);
			case "resetPwd": return resetPwd(p);
			case "checkUpdate": return checkUpdate(p);
			case "uploadError": return uploadError(p, upload);
			case "fillin": return fillin(me(token), p);
			case "personnalInfo": return ok("成功", info(me(token)));
			case "resetInfo": return resetInfo(me(token), p);
			case "mainAd":
				me(token);
				return ok("成功", ads(mData.mainAd, p, true));
			case "screenAd":
				me(token);
				return ok("成功", ads(mData.screenAd, p, false));
			case "adClick": return adClick(me(token), p);
			case "alipayList":
				me(token);
				return ok("成功", mData.alipayList);
			case "alipayWithdraw": return withdraw(me(token), p);
			case "alipayRecord": return ok("成功", page(reversed(me(token).mWithdraws), p));
			case "exchangeList":
				me(token);
				return ok("成功", page(mData.exchangeList, p));
			case "single": return single(me(token), p);
			case "exchangeRecord": return exchangeRecord(me(token), p);
			case "incomeRecord": return incomeRecord(me(token), p);
			case "newerStatus": return newerStatus(me(token));
			case "newerTask": return newerTask(me(token), p);
			case "feedBack": return feedBack(me(token), p);
			case "downloadList": return downloadList(me(token), p);
			case "appDetail": return appDetail(me(token), p);
			case "downloadTask": return downloadTask(me(token), p);
			default:
				Reply r = reply(404, "没有这个接口：/" + name, null);
				r.status = 404;
				return r;
			}
		} catch (Refuse e) {
			Reply r = reply(e.code, e.getMessage(), null);
			r.status = e.code == 401 ? 401 : 200;
			return r;
		}
	}

	// ---------- 账号 ----------

	private Reply login(Map<String, String> p) {
		Account a = mAccounts.get(need(p, "UserName"));
		if (a == null) {
			throw refuse("账号不存在");
		}
		if (!a.mPwdMd5.equalsIgnoreCase(need(p, "UserPwd"))) {
			throw refuse("密码错误");
		}
		return session(a, "登录成功");
	}

	private Reply session(Account a, String msg) {
		String token = new BigInteger(130, mRandom).toString(32);
		mSessions.put(token, a.Phone);
		Reply r = ok(msg, info(a));
		r.cookie = token;
		return r;
	}

	private Account me(String token) {
		Account a = token == null ? null : mAccounts.get(mSessions.get(token));
		if (a == null) {
			throw new Refuse(401, "请先登录");
		}
		return a;
	}

	private Reply getCode(Map<String, String> p) {
		String phone = phone(p, "Phone");
		int type = num(p, "Type", -1);
		if (type == 101 && mAccounts.containsKey(phone)) {
			throw refuse("该手机号已注册");
		} else if (type == 102 && !mAccounts.containsKey(phone)) {
			throw refuse("该手机号未注册");
		} else if (type != 101 && type != 102) {
			throw refuse("Type 只能是 101（注册）或 102（找回密码）");
		}
		int code = mRandom.nextInt(1000000);
		mCodes.put(phone, new int[] { type, code });
		// A real SMS gateway would text the code to the phone. Here the code is only printed to
		// the console and kept in mCodes, where lastCode reads it back.
		System.out.println("[stub.server] SMS to " + phone + ": 验证码 " + String.format("%06d", code));
		return ok("验证码已发送", null);
	}

	private void checkCode(String phone, String code, int type) {
		int[] c = mCodes.get(phone);
		if (c == null) {
			throw refuse("请先获取验证码");
		}
		if (!String.format("%06d", c[1]).equals(code) || (type != 0 && c[0] != type)) {
			throw refuse("验证码错误");
		}
	}

	private Reply register(Map<String, String> p) {
		String phone = phone(p, "Phone");
		if (mAccounts.containsKey(phone)) {
			throw refuse("该手机号已注册");
		}
		checkCode(phone, need(p, "Code"), 101);
		Account a = new Account();
		a.Phone = phone;
		a.mPwdMd5 = pwd(p);
		a.NickName = "";
		a.PayAccount = "";
		a.SharePhone = "";
		a.Income = new ArrayList<Income>();
		mAccounts.put(phone, a);
		mCodes.remove(phone);
		return session(a, "注册成功");
	}

	private Reply resetPwd(Map<String, String> p) {
		String phone = phone(p, "Phone");
		Account a = mAccounts.get(phone);
		if (a == null) {
			throw refuse("该手机号未注册");
		}
		checkCode(phone, need(p, "Code"), 102);
		a.mPwdMd5 = pwd(p);
		mCodes.remove(phone);
		mSessions.values().removeIf(phone::equals);
		return ok("密码已重置，请重新登录", null);
	}

	private String pwd(Map<String, String> p) {
		String pwd = need(p, "UserPwd");
		if (!pwd.matches("[0-9a-fA-F]{32}")) {
			throw refuse("UserPwd 应是密码的 MD5");
		}
		return pwd.toLowerCase(Locale.ROOT);
	}

	private Reply fillin(Account a, Map<String, String> p) {
		String nick = p.get("NickName"), share = p.get("SharePhone");
		if (notEmpty(share)) {
			share = phone(p, "SharePhone");
			if (share.equals(a.Phone) || !mAccounts.containsKey(share)) {
				throw refuse("推荐人手机号不存在");
			}
			a.SharePhone = share;
		}
		if (notEmpty(nick)) {
			a.NickName = nick.trim();
		}
		setSexAndBirthday(a, p);
		return ok("资料已保存", info(a));
	}

	private Reply resetInfo(Account a, Map<String, String> p) {
		String account = p.get("PayAccount");
		if (notEmpty(account)) {
			a.PayAccount = payAccount(account);
		}
		setSexAndBirthday(a, p);
		return ok("资料已修改", info(a));
	}

	private void setSexAndBirthday(Account a, Map<String, String> p) {
		if (notEmpty(p.get("Sex"))) {
			int sex = num(p, "Sex", -1);
			if (sex != 0 && sex != 1) {
				throw refuse("性别只能是 0（男）或 1（女）");
			}
			a.Sex = sex;
		}
		String birthday = p.get("Birthday");
		if (notEmpty(birthday)) {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
			in.setLenient(false);
			try {
				a.Birthday = new SimpleDateFormat("yyyy-MM-dd").format(in.parse(birthday.trim().split(" ")[0]));
			} catch (ParseException e) {
				throw refuse("生日格式不对：" + birthday);
			}
		}
	}

	private JsonObject info(Account a) {
		JsonObject o = new JsonObject();
		o.addProperty("AccountBalance", balance(a) / 100.0);
		o.addProperty("FreezeMoney", money(frozen(a)));
		o.addProperty("PayAccount", a.PayAccount);
		o.addProperty("Sex", a.Sex);
		o.addProperty("NickName", a.NickName);
		o.addProperty("Birthday", a.Birthday);
		o.addProperty("Phone", a.Phone);
		o.addProperty("SharePhone", a.SharePhone);
		return o;
	}

	private Reply checkUpdate(Map<String, String> p) {
		Version v = mData.version;
		int code = num(p, "VersionCode", -1);
		if (code < 0) {
			throw refuse("缺少 VersionCode");
		}
		boolean has = v.VersionCode > code;
		JsonObject o = new JsonObject();
		o.addProperty("HasUpdate", has);
		o.addProperty("IsForceUpdate", has && v.IsForceUpdate);
		o.addProperty("Description", has ? v.Description : null);
		o.addProperty("DownloadUrl", has ? v.DownloadUrl : null);
		String name = notEmpty(p.get("VersionName")) ? p.get("VersionName") : String.valueOf(code);
		return ok(has ? "发现新版本 " + v.VersionName : "当前版本 " + name + " 已是最新版本", o);
	}

	private Reply uploadError(Map<String, String> p, byte[] upload) {
		String name = need(p, "fileName");
		if (upload == null) {
			throw refuse("没有收到报告文件");
		}
		String phone = p.get("phone") == null ? "" : p.get("phone");
		mReports.add(new StubServer.Report(name, phone, new String(upload, StandardCharsets.UTF_8)));
		System.out.println("[stub.server] crash report " + name + " from '" + phone + "' (" + upload.length + " bytes)");
		return ok("已收到错误报告", null);
	}

	// ---------- 广告和奖励 ----------

	private List<Ad> ads(List<Ad> all, Map<String, String> p, boolean startedOnly) {
		double lng = dbl(p, "lng"), lat = dbl(p, "lat");
		if (Math.abs(lng) > 180 || Math.abs(lat) > 90) {
			throw refuse("位置参数超出范围");
		}
		String now = now();
		List<Ad> list = new ArrayList<Ad>();
		for (Ad ad : all) {
			if ((ad.EndTime == null || ad.EndTime.compareTo(now) > 0) && (!startedOnly || ad.StartTime.compareTo(now) <= 0)) {
				list.add(ad);
			}
		}
		return list;
	}

	private Reply adClick(Account a, Map<String, String> p) {
		String id = need(p, "AdId");
		int type = num(p, "AdType", -1);
		if (type != 100 && type != 101) {
			throw refuse("AdType 只能是 100（横幅）或 101（锁屏）");
		}
		Ad ad = null;
		for (Ad x : type == 100 ? mData.mainAd : mData.screenAd) {
			if (x.Id.equals(id)) {
				ad = x;
			}
		}
		if (ad == null) {
			throw refuse("广告不存在");
		}
		if (ad.EndTime != null && ad.EndTime.compareTo(now()) <= 0) {
			throw refuse("广告已过期");
		}
		if (type == 101) {
			Long last = a.mLockPaid.get(id);
			long t = System.currentTimeMillis();
			if (last != null && t - last < HOUR) {
				throw refuse("这条锁屏广告一小时内已领过奖励");
			}
			a.mLockPaid.put(id, t);
		}
		return pay(a, type, ad.Price);
	}

	private Reply newerStatus(Account a) {
		JsonArray list = new JsonArray();
		for (Newer n : mData.newerTasks) {
			JsonObject o = new JsonObject();
			o.addProperty("AdId", n.AdId);
			o.addProperty("Status", a.mNewerDone.contains(n.AdId));
			list.add(o);
		}
		return ok("成功", list);
	}

	private Reply newerTask(Account a, Map<String, String> p) {
		int id = num(p, "AdId", -1);
		for (Newer n : mData.newerTasks) {
			if (n.AdId == id) {
				if (!a.mNewerDone.add(id)) {
					throw refuse("该新手任务已完成，奖励已领取");
				}
				return pay(a, TYPE_NEWER, n.Price);
			}
		}
		throw refuse("没有这个新手任务");
	}

	private Reply downloadList(Account a, Map<String, String> p) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Task t : mData.downloadTasks) {
			if (!a.mTasksDone.contains(t.Id)) {
				JsonObject o = new JsonObject();
				o.addProperty("Id", t.Id);
				o.addProperty("AppId", t.AppId);
				o.addProperty("Name", t.Name);
				o.addProperty("IconUrl", t.IconUrl);
				o.addProperty("TaskPrice", t.TaskPrice);
				o.addProperty("TaskDescription", t.TaskDescription);
				o.addProperty("Description", t.Description);
				rows.add(o);
			}
		}
		return ok("成功", page(rows, p));
	}

	private Reply appDetail(Account a, Map<String, String> p) {
		String appId = need(p, "appId");
		for (Task t : mData.downloadTasks) {
			if (t.AppId.equals(appId)) {
				File apk = file(URI.create(t.DownloadUrl).getPath());
				JsonObject o = new JsonObject();
				o.addProperty("Id", String.valueOf(t.Id)); // 下载完成后作为 taskId 报给 downloadTask
				o.addProperty("Name", t.Name);
				o.addProperty("AppIntroduce", t.AppIntroduce);
				o.addProperty("TaskDescription", t.TaskDescription);
				o.addProperty("IconUrl", t.IconUrl);
				o.addProperty("TaskPrice", money(cents(t.TaskPrice)));
				o.addProperty("DownloadUrl", t.DownloadUrl);
				o.addProperty("AppSize", apk == null ? 0 : apk.length());
				o.add("ScreenShot", t.ScreenShot);
				return ok("成功", o);
			}
		}
		throw refuse("应用不存在");
	}

	/** Code 11 = this task will never pay (done or unknown); the app retries anything else */
	private Reply downloadTask(Account a, Map<String, String> p) {
		String id = need(p, "taskId");
		for (Task t : mData.downloadTasks) {
			if (String.valueOf(t.Id).equals(id)) {
				if (!a.mTasksDone.add(t.Id)) {
					throw new Refuse(11, "该下载任务的奖励已领取");
				}
				return pay(a, TYPE_DOWNLOAD, t.TaskPrice);
			}
		}
		throw new Refuse(11, "没有这个下载任务");
	}

	private Reply pay(Account a, int type, double price) {
		Income i = new Income();
		i.Type = type;
		i.Money = cents(price) / 100.0;
		i.Time = now();
		a.Income.add(i);
		String amount = money(cents(price));
		return ok("获得奖励 " + amount + " 元", amount);
	}

	private Reply incomeRecord(Account a, Map<String, String> p) {
		JsonArray list = new JsonArray();
		if (num(p, "pageIndex", 0) == 0) { // 全部汇总在第 0 页
			TreeMap<Integer, Long> sums = new TreeMap<Integer, Long>();
			for (Income i : a.Income) {
				sums.merge(i.Type, cents(i.Money), Long::sum);
			}
			for (Map.Entry<Integer, Long> e : sums.entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("Type", e.getKey());
				o.addProperty("TypeName", mData.incomeTypes.getOrDefault(String.valueOf(e.getKey()), "其他收入"));
				o.addProperty("TotalIncome", e.getValue() / 100.0);
				list.add(o);
			}
		}
		return ok("成功", list);
	}

	// ---------- 提现和兑换 ----------

	private Reply withdraw(Account a, Map<String, String> p) {
		String id = need(p, "Id");
		String account = payAccount(need(p, "Account"));
		for (Option o : mData.alipayList) {
			if (o.Id.equals(id)) {
				if (cents(o.Price) > balance(a)) {
					throw refuse("余额不足，无法提现 " + money(cents(o.Price)) + " 元");
				}
				Withdraw w = new Withdraw();
				w.Account = account;
				w.Money = cents(o.Price) / 100.0;
				w.Status = 0;
				w.Time = now();
				w.Description = o.Description;
				a.mWithdraws.add(w);
				return ok("提现申请已提交，请等待审核", mGson.toJsonTree(w));
			}
		}
		throw refuse("没有这个提现金额");
	}

	private Reply single(Account a, Map<String, String> p) {
		String id = need(p, "Id");
		for (Goods g : mData.exchangeList) {
			if (g.Id.equals(id)) {
				if (cents(g.Price) > balance(a)) {
					throw refuse("余额不足，无法兑换");
				}
				Card c = new Card();
				c.Id = g.Id;
				c.Price = g.Price;
				c.Description = g.Description;
				c.PictureUrl = g.PictureUrl;
				c.CodeNumber = digits(16);
				c.CodePwd = digits(10);
				c.ExchangeTime = now();
				a.mCards.add(c);
				return ok("兑换成功", card(c, SINGLE_KEY, SINGLE_IV));
			}
		}
		throw refuse("商品不存在");
	}

	private Reply exchangeRecord(Account a, Map<String, String> p) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Card c : reversed(a.mCards)) {
			rows.add(card(c, RECORD_KEY, RECORD_IV));
		}
		return ok("成功", page(rows, p));
	}

	private JsonObject card(Card c, String key, String iv) {
		JsonObject o = mGson.toJsonTree(c).getAsJsonObject();
		o.addProperty("CodePwd", des(c.CodePwd, key, iv));
		return o;
	}

	private Reply feedBack(Account a, Map<String, String> p) {
		String msg = p.get("Msg");
		if (!notEmpty(msg) || msg.trim().isEmpty()) {
			throw refuse("反馈内容不能为空");
		}
		a.mFeedbacks.add(msg.trim());
		return ok("感谢您的反馈，我们会尽快处理", null);
	}

	// ---------- 工具 ----------

	private long balance(Account a) {
		long sum = 0;
		for (Income i : a.Income) {
			sum += cents(i.Money);
		}
		for (Card c : a.mCards) {
			sum -= cents(c.Price);
		}
		for (Withdraw w : a.mWithdraws) {
			if (w.Status <= 2) { // 3 失败、4 退回：钱回到余额
				sum -= cents(w.Money);
			}
		}
		return sum;
	}

	private long frozen(Account a) {
		long sum = 0;
		for (Withdraw w : a.mWithdraws) {
			if (w.Status <= 1) { // 0 待审核、1 处理中
				sum += cents(w.Money);
			}
		}
		return sum;
	}

	private JsonObject page(List<?> rows, Map<String, String> p) {
		int size = num(p, "pageSize", 20), index = num(p, "pageIndex", 0);
		if (size < 1 || size > 100 || index < 0) {
			throw refuse("分页参数不对");
		}
		int from = Math.min(rows.size(), index * size), to = Math.min(rows.size(), from + size);
		JsonObject o = new JsonObject();
		o.addProperty("PageIndex", index);
		o.addProperty("TotalPage", Math.max(1, (rows.size() + size - 1) / size));
		o.add("Pages", mGson.toJsonTree(rows.subList(from, to)));
		return o;
	}

	private static <T> List<T> reversed(List<T> list) {
		List<T> r = new ArrayList<T>(list);
		Collections.reverse(r);
		return r;
	}

	private Reply ok(String msg, Object value) {
		return reply(0, msg, value);
	}

	private Reply reply(int code, String msg, Object value) {
		Reply r = new Reply();
		r.code = code;
		r.msg = msg;
		r.value = value == null ? null : mGson.toJsonTree(value);
		return r;
	}

	private static Refuse refuse(String msg) {
		return new Refuse(1, msg);
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	private static String need(Map<String, String> p, String name) {
		String v = p.get(name);
		if (!notEmpty(v)) {
			throw refuse("缺少参数 " + name);
		}
		return v;
	}

	private static int num(Map<String, String> p, String name, int def) {
		String v = p.get(name);
		try {
			return notEmpty(v) ? Integer.parseInt(v.trim()) : def;
		} catch (NumberFormatException e) {
			throw refuse("参数 " + name + " 应是整数：" + v);
		}
	}

	private static double dbl(Map<String, String> p, String name) {
		String v = p.get(name);
		try {
			return notEmpty(v) ? Double.parseDouble(v.trim()) : 0;
		} catch (NumberFormatException e) {
			throw refuse("参数 " + name + " 应是数字：" + v);
		}
	}

	private static String phone(Map<String, String> p, String name) {
		String v = need(p, name).trim();
		if (!v.matches("1\\d{10}")) {
			throw refuse("手机号格式不对：" + v);
		}
		return v;
	}

	/** 支付宝账号：手机号或邮箱 */
	private static String payAccount(String v) {
		v = v.trim();
		if (!v.matches("1\\d{10}") && !v.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
			throw refuse("支付宝账号应是手机号或邮箱");
		}
		return v;
	}

	private static long cents(double yuan) {
		return Math.round(yuan * 100);
	}

	private static String money(long cents) {
		return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(mRandom.nextInt(10));
		}
		return sb.toString();
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** DES/CBC/PKCS5Padding, Base64; key and IV are the first 8 bytes of the given strings */
	static String des(String text, String key, String iv) {
		try {
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"),
					new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 8)));
			return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------- 给测试读的状态 ----------

	synchronized String lastCode(String phone) {
		int[] c = mCodes.get(phone);
		return c == null ? null : String.format("%06d", c[1]);
	}

	synchronized String userInfo(String phone) {
		Account a = mAccounts.get(phone);
		return a == null ? null : mGson.toJson(info(a));
	}

	synchronized List<String> feedbacks(String phone) {
		Account a = mAccounts.get(phone);
		return a == null ? Collections.<String>emptyList() : new ArrayList<String>(a.mFeedbacks);
	}

	synchronized List<StubServer.Report> reports() {
		return new ArrayList<StubServer.Report>(mReports);
	}

	synchronized void setVersion(int code, boolean force) {
		mData.version.VersionCode = code;
		mData.version.IsForceUpdate = force;
	}

	synchronized void expireSessions() {
		mSessions.clear();
	}
}
