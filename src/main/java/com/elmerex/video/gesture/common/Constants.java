/*
 * Holds the integer codes 0, 1 and 2 for a gesture point's state.
 */
package com.elmerex.video.gesture.common;

public class Constants {
	public static final int POINT_STATE_NORMAL = 0;
	public static final int POINT_STATE_SELECTED = 1;
	public static final int POINT_STATE_WRONG = 2;
}
