/*
 * Holds the settings a dialog is built from: title, content and left and right buttons, each with
 * a resource id field and a text field, plus button listeners and an outside-touch flag.
 */
package com.obrarel.dialog;

import android.view.View;

import com.obrarel.base.BaseBean;

public class DialogBean extends BaseBean{

	private static final long serialVersionUID = -145588054436772818L;
	
	public int TitleRes;
	
	public String Title;
	
	public int ContentRes;
	
	public String Content;
	
	public View.OnClickListener LeftListener;
	
	public int LeftRes;
	
	public String LeftTxt;
	
	public View.OnClickListener RightListener;
	
	public int RightRes;
	
	public String RightTxt;
	/**点击Dialog之外是否关闭Dialog*/
	public boolean TouchOutsideDismiss = true;
}
