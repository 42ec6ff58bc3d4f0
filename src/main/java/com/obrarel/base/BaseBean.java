/*
 * Serializable base type that every bean in these packages extends.
 */
package com.obrarel.base;

import java.io.Serializable;

public class BaseBean implements Serializable{

	private static final long serialVersionUID = -3487370318362864922L;

}
