/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity, which is not in this repo: it only shows
 * the surface view that onCreateGLSurfaceView() gives. The engine itself runs in native code.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateGLSurfaceView());
	}

	public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
