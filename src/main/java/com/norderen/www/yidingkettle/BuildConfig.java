package com.norderen.www.yidingkettle;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
