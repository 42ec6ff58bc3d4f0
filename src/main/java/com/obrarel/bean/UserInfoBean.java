/*
 * Serializable user profile record; FreezeMoney is a String, while AccountBalance is a double.
 */
package com.obrarel.bean;

import com.obrarel.base.BaseBean;

public class UserInfoBean extends BaseBean {

	private static final long serialVersionUID = 5971471865169545523L;

	public double AccountBalance;
	public String FreezeMoney;
	public String PayAccount;
	public int Sex;
	public String NickName;
	public String Birthday;
	public String Phone;
	public String SharePhone;

}
