/*
 * Serializable exchange record with a price, a picture, a code number, a code password and a time.
 */
package com.obrarel.bean;

import com.obrarel.base.BaseBean;

public class ExchangeBean extends BaseBean{

	private static final long serialVersionUID = -9172689328376642029L;
	
	public String Id;
	public double Price;
	public String Description;
	public String PictureUrl;
	public String CodePwd;
	public String CodeNumber;
	public String ExchangeTime;


}
