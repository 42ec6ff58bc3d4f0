/*
 * Stand-in for the ShareSDK core jar, which can't be had here: the result
 * callback of a platform action, called from a worker thread.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);

}
