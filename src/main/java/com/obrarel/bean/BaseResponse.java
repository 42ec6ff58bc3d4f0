/*
 * Generic JSON envelope with a status code, a message and a typed Value.
 */
package com.obrarel.bean;

import com.obrarel.base.BaseBean;

public class BaseResponse<B> extends BaseBean {

	private static final long serialVersionUID = 1841889748535058028L;

	public int Code;
	public String Msg;
	public B Value;

}
