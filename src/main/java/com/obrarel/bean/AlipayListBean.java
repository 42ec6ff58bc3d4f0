/*
 * Serializable record holding an id, a description and a price.
 */
package com.obrarel.bean;

import com.obrarel.base.BaseBean;

public class AlipayListBean extends BaseBean{
	private static final long serialVersionUID = 1L;
	public String Id;
	public String Description;
	public double Price;
}
