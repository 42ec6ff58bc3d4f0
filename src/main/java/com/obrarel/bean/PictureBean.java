/*
 * Single-field record holding one picture URL, used by AppBean.ScreenShot.
 */
package com.obrarel.bean;

import com.obrarel.base.BaseBean;

public class PictureBean extends BaseBean{

	private static final long serialVersionUID = 1L;

	public String PictureUrl;

}
