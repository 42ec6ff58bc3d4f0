/*
 * Gson maps each server status entry onto AdId and Status by field name.
 */
package com.obrarel.task;

import com.obrarel.base.BaseBean;

public class NewerTaskBean extends BaseBean{

	private static final long serialVersionUID = 1L;
	public int AdId;
	public boolean Status;
}
