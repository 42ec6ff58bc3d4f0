/*
 * Turns a ResType and a resource id into the matching loaded resource, returned as a plain Object
 * that the caller must cast. Each ResType case calls the matching Resources getter, except
 * Animation, which goes through AnimationUtils. A null context, an id below 1, or a type with no
 * case returns null.
 */
package com.obrarel.util.view;

import android.content.Context;
import android.view.animation.AnimationUtils;

/**
 * Resource注入
 * 
 */
public class ResLoader {
	/**
	 * 加载Resource
	 * 
	 * @param resTyp
	 * @param context
	 * @param id
	 * @return
	 */
	public static Object loadRes(final ResType resTyp, final Context context, final int id) {
		Object obj = null;
		// Any id below 1, such as 0, skips the lookup and yields null.
		if (context != null && id >= 1) {
			switch (resTyp) {
			case String:
				obj = context.getResources().getString(id);
				break;
			case StringArray:
				obj = context.getResources().getStringArray(id);
				break;
			case Drawable:
				obj = context.getResources().getDrawable(id);
				break;
			case Color:
				// Primitive results such as this int colour, dimensions and booleans come back
				// boxed, for example as Integer or Float.
				obj = context.getResources().getColor(id);
				break;
			case ColorStateList:
				obj = context.getResources().getColorStateList(id);
				break;
			case Dimension:
				obj = context.getResources().getDimension(id);
				break;
			case DimensionPixelOffset:
				obj = context.getResources().getDimensionPixelOffset(id);
				break;
			case DimensionPixelSize:
				obj = context.getResources().getDimensionPixelSize(id);
				break;
			case Boolean:
				obj = context.getResources().getBoolean(id);
				break;
			case IntArray:
				obj = context.getResources().getIntArray(id);
				break;
			case Integer:
				obj = context.getResources().getInteger(id);
				break;
			case Xml:
				obj = context.getResources().getXml(id);
				break;
			case Text:
				obj = context.getResources().getText(id);
				break;
			case TextArray:
				obj = context.getResources().getTextArray(id);
				break;
			case Animation:
				obj = AnimationUtils.loadAnimation(context, id);
				break;
			case Movie:
				obj = context.getResources().getMovie(id);
				break;
			// A type that has no case here leaves obj null.
			default:
				break;
			}
		}
		return obj;
	}
}
