/*
 * Value pair with a value and a parentId, used as a key through equals and hashCode.
 */
package com.obrarel.util.view;

/**
 * View注入对象
 * 
 */
public class ViewInjectInfo {
	public Object value;
	public int parentId;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof ViewInjectInfo)) {
			return false;
		}
		final ViewInjectInfo other = (ViewInjectInfo) o;
		if (parentId != other.parentId) {
			return false;
		}
		// A null value equals only another null value; otherwise equality is delegated to
		// value.equals.
		if (value == null) {
			if (other.value != null) {
				return false;
			}
		} else if (!value.equals(other.value)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Example: an Integer value 7 with parentId 3 gives 7 * 31 + 3 = 220.
		int result = (value == null) ? 0 : value.hashCode();
		result = result * prime + parentId;
		return result;
	}
}
