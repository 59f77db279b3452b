/*
 * Binding node that receives lifecycle callbacks, accepts child nodes at an index, and registers
 * reflected methods against property bindings.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface BindingCallbacks extends BindingNode {
	void onStart();
	void onResume();
	void onStop();
	void onPause();
	void onDestroy();
	void onCreate();
	void addChild(BindingNode child, Integer index);
	<S,T,V> void registerMethod(ViewPropertyBinding<S,T,V> binding, Method method);
}
