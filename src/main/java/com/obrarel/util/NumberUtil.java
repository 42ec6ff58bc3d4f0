/*
 * Rounds a double half up to a fixed scale as plain text; valueOf keeps the double's short decimal
 * form, so 2.675 at scale 2 gives "2.68".
 */
package com.obrarel.util;

import java.math.BigDecimal;

/**
 * @ClassName: NumberUtil
 * @Description: 数字格式化
 */
public class NumberUtil {

	/**
	 * 保留 scale 位小数(四舍五入)
	 */
	public static String doubleToString(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

}
