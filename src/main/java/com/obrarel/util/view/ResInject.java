/*
 * Runtime-retained field annotation that pairs an int id with a ResType, the same two inputs that
 * ResLoader.loadRes takes.
 */
package com.obrarel.util.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Resource注入
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ResInject {
	int id();

	ResType type();
}
