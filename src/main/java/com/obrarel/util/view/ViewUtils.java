package com.obrarel.util.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.obrarel.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * View注入工具：处理 @ViewInject、@ResInject、@OnClick
 * 
 */
public class ViewUtils {
	private static final String TAG = "ViewUtils";

	/**
	 * Activity注入，在整个窗口中查找（包括标题栏）
	 */
	public static void inject(Activity activity) {
		injectObject(activity, activity, null, activity);
	}

	/**
	 * 注入handler（如Fragment），在root中查找
	 */
	public static void inject(Object handler, View root) {
		injectObject(handler, null, root, root.getContext());
	}

	private static void injectObject(Object handler, Activity activity, View root, Context context) {
		// 从具体类向父类遍历，遇到框架类停止
		for (Class<?> cls = handler.getClass(); cls != null; cls = cls.getSuperclass()) {
			String name = cls.getName();
			if (name.startsWith("android.") || name.startsWith("java.")) {
				break;
			}
			for (Field field : cls.getDeclaredFields()) {
				ViewInject vi = field.getAnnotation(ViewInject.class);
				ResInject ri = field.getAnnotation(ResInject.class);
				Object value = null;
				if (vi != null) {
					value = findView(activity, root, vi.value(), vi.parentId());
				} else if (ri != null) {
					value = ResLoader.loadRes(ri.type(), context, ri.id());
				}
				if (value != null) {
					try {
						field.setAccessible(true);
						field.set(handler, value);
					} catch (Exception e) {
						LogUtil.e(TAG, "inject field " + field.getName() + " failed", e);
					}
				}
			}
			for (final Method method : cls.getDeclaredMethods()) {
				OnClick oc = method.getAnnotation(OnClick.class);
				if (oc == null) {
					continue;
				}
				method.setAccessible(true);
				for (int id : oc.value()) {
					View view = findView(activity, root, id, 0);
					if (view != null) {
						view.setOnClickListener(new MethodClickListener(handler, method));
					}
				}
			}
		}
	}

	private static View findView(Activity activity, View root, int id, int parentId) {
		View parent = root;
		if (parentId != 0) {
			parent = activity != null ? activity.findViewById(parentId) : root.findViewById(parentId);
			return parent == null ? null : parent.findViewById(id);
		}
		return activity != null ? activity.findViewById(id) : root.findViewById(id);
	}

	/** 通过反射调用被注解的方法 */
	private static class MethodClickListener implements View.OnClickListener {
		private final Object mHandler;
		private final Method mMethod;

		MethodClickListener(Object handler, Method method) {
			mHandler = handler;
			mMethod = method;
		}

		@Override
		public void onClick(View v) {
			try {
				mMethod.invoke(mHandler, v);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				} else if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
