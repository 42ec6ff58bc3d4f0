/*
 * Generic holder pairing a list of T items with two page counters.
 */
package com.obrarel.base;

import java.util.List;

public class PageBean<T> extends BaseBean {

	private static final long serialVersionUID = 4807925581715227569L;

	public int PageIndex;
	public int TotalPage;
	public List<T> Pages;

}
