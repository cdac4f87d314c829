/*
 * Resolves a fixed set of public platform constants and one `LayoutParams` field by reflection, so
 * the code still runs where some of them do not exist. A static initializer looks each name up
 * once when the class loads and keeps the `Field`, or null if the lookup fails. Each accessor then
 * reads its stored field, and returns a fixed fallback when the field is null or the read throws.
 * Two methods also read and write `buttonBrightness` on a `LayoutParams` instance the caller
 * passes in, and do nothing useful when that field is missing.
 */
package com.zenderel.android.smarteralarm;

import android.R;
import android.media.AudioFormat;
import android.os.BatteryManager;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class ParametersReflector {
	/**
	 * Each of these stays null when `getField` finds no public field of that name, and every
	 * accessor below tests for that null before reading.
	 */
	private static Field Parameters_BatteryManager_EXTRA_LEVEL = null;
	private static Field Parameters_BatteryManager_EXTRA_PLUGGED = null;
	private static Field Parameters_BatteryManager_EXTRA_STATUS = null;
	private static Field Parameters_style_Theme_Wallpaper_NoTitleBar = null;
	private static Field Parameters_LayoutParams_FLAG_DISMISS_KEYGUARD = null;
	private static Field Parameters_LayoutParams_FLAG_SHOW_WHEN_LOCKED = null;
	private static Field Parameters_LayoutParams_BRIGHTNESS_OVERRIDE_OFF = null;
	private static Field Parameters_LayoutParams_BRIGHTNESS_OVERRIDE_NONE = null;
	private static Field Parameters_LayoutParams_buttonBrightness = null;
	private static Field Parameters_AudioFormat_CHANNEL_IN_MONO = null;

	static {
		// Runs once, when the class is first loaded, so all lookups are finished before any
		// accessor can be called.
		initCompatibility();
	}

	private static void initCompatibility() {
		// Each lookup has its own try block, so one missing name does not stop the lookups after
		// it.
		try {
			Parameters_BatteryManager_EXTRA_LEVEL = BatteryManager.class.getField("EXTRA_LEVEL");
		} catch (NoSuchFieldException nsfe) {
			/* Ignore */
		}
		try {
			Parameters_BatteryManager_EXTRA_PLUGGED = BatteryManager.class.getField("EXTRA_PLUGGED");
		} catch (NoSuchFieldException nsfe) {
			/* Ignore */
		}
		try {
			Parameters_BatteryManager_EXTRA_STATUS = BatteryManager.class.getField("EXTRA_STATUS");
		} catch (NoSuchFieldException nsfe) {
			/* Ignore */
		}
		try {
			Parameters_style_Theme_Wallpaper_NoTitleBar = R.style.class.getField("Theme_Wallpaper_NoTitleBar");
		} catch (NoSuchFieldException nsfe) {
			/* Ignore */
		}
		try {
			Parameters_LayoutParams_FLAG_DISMISS_KEYGUARD = WindowManager.LayoutParams.class.getField("FLAG_DISMISS_KEYGUARD");
		} catch (NoSuchFieldException nsfe) {
			/* Ignore */
		}
		try {
			Parameters_LayoutParams_FLAG_SHOW_WHEN_LOCKED = WindowManager.LayoutParams.class.getField("FLAG_SHOW_WHEN_LOCKED");
		} catch (NoSuchFieldException nsfe) {
			/* Ignore */
		}
		try {
			Parameters_LayoutParams_BRIGHTNESS_OVERRIDE_OFF = WindowManager.LayoutParams.class.getField("BRIGHTNESS_OVERRIDE_OFF");
		} catch (NoSuchFieldException nsfe) {
			/* Ignore */
		}
		try {
			Parameters_LayoutParams_BRIGHTNESS_OVERRIDE_NONE = WindowManager.LayoutParams.class.getField("BRIGHTNESS_OVERRIDE_NONE");
		} catch (NoSuchFieldException nsfe) {
			/* Ignore */
		}
		try {
			Parameters_AudioFormat_CHANNEL_IN_MONO = AudioFormat.class.getField("CHANNEL_IN_MONO");
		} catch (NoSuchFieldException nsfe) {
			/* Ignore */
		}
		try {
			Parameters_LayoutParams_buttonBrightness = WindowManager.LayoutParams.class.getField("buttonBrightness");
		} catch (NoSuchFieldException nsfe) {
			/* Ignore */
		}
	}

	public static String EXTRA_LEVEL() {
		String ret = "level"; // default value
		try {
			if (Parameters_BatteryManager_EXTRA_LEVEL != null) {
				// For a static field, `get(null)` reads the value. A `ClassCastException` from the
				// cast falls to the generic catch, and the default is returned.
				ret = (String) Parameters_BatteryManager_EXTRA_LEVEL.get(null);
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static String EXTRA_PLUGGED() {
		String ret = "plugged"; // default value
		try {
			if (Parameters_BatteryManager_EXTRA_PLUGGED != null) {
				// If reading fails with `IllegalAccessException`, this method returns null instead
				// of its default.
				ret = (String) Parameters_BatteryManager_EXTRA_PLUGGED.get(null);
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
			ret = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static String EXTRA_STATUS() {
		String ret = "status"; // default value
		try {
			if (Parameters_BatteryManager_EXTRA_STATUS != null) {
				ret = (String) Parameters_BatteryManager_EXTRA_STATUS.get(null);
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static int Theme_Wallpaper_NoTitleBar() {
		// Callers get 0 both when the style field is absent and when reading it fails, so they
		// cannot tell the two apart.
		int ret = 0; // default value
		try {
			if (Parameters_style_Theme_Wallpaper_NoTitleBar != null) {
				ret = Parameters_style_Theme_Wallpaper_NoTitleBar.getInt(null);
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static int FLAG_DISMISS_KEYGUARD() {
		// The fallback is 0, so a caller that ORs this value into window flags sets no extra bit
		// when the constant is missing.
		int ret = 0; // default value
		try {
			if (Parameters_LayoutParams_FLAG_DISMISS_KEYGUARD != null) {
				ret = Parameters_LayoutParams_FLAG_DISMISS_KEYGUARD.getInt(null);
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static int FLAG_SHOW_WHEN_LOCKED() {
		int ret = 0; // default value
		try {
			if (Parameters_LayoutParams_FLAG_SHOW_WHEN_LOCKED != null) {
				ret = Parameters_LayoutParams_FLAG_SHOW_WHEN_LOCKED.getInt(null);
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static float BRIGHTNESS_OVERRIDE_OFF() {
		// `getFloat` widens an int field as well. It throws `IllegalArgumentException`, which
		// leaves 0, only if the field cannot be converted to float.
		float ret = 0; // default value
		try {
			if (Parameters_LayoutParams_BRIGHTNESS_OVERRIDE_OFF != null) {
				ret = Parameters_LayoutParams_BRIGHTNESS_OVERRIDE_OFF.getFloat(null);
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static float BRIGHTNESS_OVERRIDE_NONE() {
		float ret = 0; // default value
		try {
			if (Parameters_LayoutParams_BRIGHTNESS_OVERRIDE_NONE != null) {
				ret = Parameters_LayoutParams_BRIGHTNESS_OVERRIDE_NONE.getFloat(null);
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns -1 when the field does not exist on this platform and 0 when reading it fails. With
	 * a null `layoutParams`, for example, reading an instance field throws `NullPointerException`,
	 * which the generic catch prints.
	 */
	public static float getButtonBrightness(WindowManager.LayoutParams layoutParams) {
		float ret = 0;
		try {
			if (Parameters_LayoutParams_buttonBrightness != null) {
				ret = Parameters_LayoutParams_buttonBrightness.getFloat(layoutParams);
			} else {
				ret = -1;
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Does nothing when the field is absent. With a null `layoutParams`, the
	 * `NullPointerException` is caught and printed, and nothing is written.
	 */
	public static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
		try {
			if (Parameters_LayoutParams_buttonBrightness != null) {
				Parameters_LayoutParams_buttonBrightness.setFloat(layoutParams, brightness);
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int CHANNEL_IN_MONO() {
		// Falls back to the older mono channel constant when `CHANNEL_IN_MONO` cannot be read.
		int ret = AudioFormat.CHANNEL_CONFIGURATION_MONO; // default value
		try {
			if (Parameters_AudioFormat_CHANNEL_IN_MONO != null) {
				ret = Parameters_AudioFormat_CHANNEL_IN_MONO.getInt(null);
			}
		} catch (IllegalArgumentException iae) {
			System.err.println("unexpected " + iae);
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
