package com.obrarel.util.view;

/**
 * Resource类型
 * 
 */
public enum ResType {
	String, StringArray, Drawable, Color, ColorStateList, Dimension, DimensionPixelOffset, DimensionPixelSize, Boolean, IntArray, Integer, Xml, Text, TextArray, Animation, Movie
}
