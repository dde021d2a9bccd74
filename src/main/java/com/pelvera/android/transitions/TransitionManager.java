/*
 * Turns macro names such as "##BOUNCE##" into Android view animations for screen transitions.
 * createAnimation normalizes the name, tries the two 3D rotations built in code, then looks the
 * name up in a static map filled once at class load, and falls back to a fade-in for unknown
 * names. It then always sets a duration. getAnimationId works on its own, with a switch over
 * direction names that returns a resource id for either the entering or the exiting animation.
 * setStartOffsetIfNeeded delays bounce animations only.
 */
package com.pelvera.android.transitions;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvera.android.animationlibrary.R;

import java.util.HashMap;

public class TransitionManager {
	/**
	 * Keys are exact, case-sensitive macro strings, and several keys share one resource; for
	 * example "##FADE_IN##" and "##ALPHA_IN##" both give alpha_in.
	 */
	private static final HashMap<String, Integer> mapAnimations = loadAnimationsMap();

	private static HashMap<String, Integer> loadAnimationsMap() {
		HashMap<String, Integer> result = new HashMap<>();

		result.put("##BOUNCE##", R.anim.bounce);
		result.put("##MOVE_AWAY##", R.anim.move_away);
		result.put("##GROW##", R.anim.grow);
		result.put("##SHRINK##", R.anim.shrink);
		result.put("##ALPHA_IN##", R.anim.alpha_in);
		result.put("##ALPHA_OUT##", R.anim.alpha_out);
		result.put("##FADE_IN##", R.anim.alpha_in);
		result.put("##FADE_OUT##", R.anim.alpha_out);
		result.put("##BOTTOM_IN##", R.anim.bottom_in);
		result.put("##BOTTOM_OUT##", R.anim.bottom_out);
		result.put("##BOUNCE_BOTTOM##", R.anim.bounce_bottom);
		result.put("##BOUNCE_TOP##", R.anim.bounce_top);
		result.put("##LEFT##", R.anim.to_left);
		result.put("##LEFT_IN##", R.anim.to_left);
		result.put("##LEFT_OUT##", R.anim.to_left_out);
		result.put("##PUSH_IN##", R.anim.push_up_in);
		result.put("##PUSH_OUT##", R.anim.push_up_out);
		result.put("##RIGHT##", R.anim.to_right);
		result.put("##RIGHT_IN##", R.anim.to_right);
		result.put("##RIGHT_OUT##", R.anim.to_right_out);
		result.put("##ROTATE_IN##", R.anim.rotate_in);
		result.put("##ROTATE_OUT##", R.anim.rotate_out);
		result.put("##TOP_IN##", R.anim.top_in);
		result.put("##TOP_OUT##", R.anim.top_out);
		result.put("##ZOOM_IN##", R.anim.zoom_enter);
		result.put("##ZOOM_OUT##", R.anim.zoom_exit);
		result.put("##PUSH_DOWN_IN##", R.anim.push_down_in);
		result.put("##PUSH_DOWN_OUT##", R.anim.push_down_out);

		return result;
	}

	@SuppressWarnings("deprecation")
	public static Animation createAnimation(Context context, String animationName, int duration) {
		Context appContext = context.getApplicationContext();
		// animationName must not be null, because the switch in replaceMacroAliases throws
		// NullPointerException on null. The map also holds the "_IN" spellings with the same
		// resources, so the lookup result is the same either way.
		String sAnimation = replaceMacroAliases(animationName);
		// A null result means the name is not one of the ROTATE3D names, so the map lookup
		// follows.
		Animation animation = getSpecialAnimation(appContext, sAnimation, duration);

		if (animation == null) {
			Integer nAnimation = mapAnimations.get(sAnimation);

			if (nAnimation != null) {
				animation = AnimationUtils.loadAnimation(appContext, nAnimation.intValue());
			} else {
				// Unknown names, the empty string included, get a fade-in instead of an error.
				animation = AnimationUtils.loadAnimation(appContext, R.anim.alpha_in);
			}
		}

		// Zero is kept as an instant animation, and any negative value becomes the 600 ms default.
		if (duration >= 0) {
			animation.setDuration(duration);
		} else {
			animation.setDuration(600);
		}

		return animation;
	}

	/**
	 * TextUtils.isEmpty also catches null, so the switch below never sees a null string. The names
	 * here are bare directions without "_IN" or "_OUT", and isEnterAnimation picks which half of
	 * the pair to return. The exit ids for RIGHT and LEFT are crossed: "##RIGHT##" exits with
	 * to_left_out.
	 */
	public static int getAnimationId(boolean isEnterAnimation, String animationName) {
		if (TextUtils.isEmpty(animationName)) {
			return 0;
		}

		switch (animationName) {
		case "##GROW##":
			if (isEnterAnimation) {
				return R.anim.grow;
			} else {
				return R.anim.shrink;
			}
		case "##ZOOM##":
			if (isEnterAnimation) {
				return R.anim.zoom_enter;
			} else {
				return R.anim.zoom_exit;
			}
		case "##RIGHT##":
			if (isEnterAnimation) {
				return R.anim.to_right;
			} else {
				return R.anim.to_left_out;
			}
		case "##LEFT##":
			if (isEnterAnimation) {
				return R.anim.to_left;
			} else {
				return R.anim.to_right_out;
			}
		case "##BOTTOM##":
			if (isEnterAnimation) {
				return R.anim.bottom_in;
			} else {
				return R.anim.bottom_out;
			}
		case "##TOP##":
			if (isEnterAnimation) {
				return R.anim.top_in;
			} else {
				return R.anim.top_out;
			}
		case "##FADE##":
		case "##ALPHA##":
			if (isEnterAnimation) {
				return R.anim.alpha_in;
			} else {
				return R.anim.alpha_out;
			}
		case "##ROTATE##":
			if (isEnterAnimation) {
				return R.anim.rotate_edit_in;
			} else {
				return R.anim.rotate_edit_out;
			}
		// Unknown names return the same 0 as empty input, so a caller cannot tell the two cases
		// apart.
		default:
			return 0;
		}
	}

	private static String replaceMacroAliases(String sAnimation) {
		switch (sAnimation) {
		case "##LEFT_IN##":
			return "##LEFT##";
		case "##RIGHT_IN##":
			return "##RIGHT##";
		default:
			return sAnimation;
		}
	}

	@SuppressWarnings("deprecation")
	private static Animation getSpecialAnimation(Context context, String sAnimation, int duration) {
		Context appContext = context.getApplicationContext();

		if (sAnimation.equals("##ROTATE3D_IN##")) {
			Display display = getWindowManager(appContext).getDefaultDisplay();
			// The third argument is half the default display's width, e.g. 540.0F on a display
			// 1080 px wide; getWidth is deprecated, hence the suppression.
			Animation animation = new Rotate3dAnimation(270.0F, 360.0F, display.getWidth() / 2.0F, 0.0F, 0.0F, false);

			// The requested duration is also used as the start delay. With duration 300, the
			// rotation waits 300 ms and then runs for 300 ms, because createAnimation sets the
			// same value as its duration.
			animation.setStartOffset(duration);
			animation.setFillAfter(false);
			return animation;
		} else if (sAnimation.equals("##ROTATE3D_OUT##")) {
			Display display = getWindowManager(appContext).getDefaultDisplay();
			Animation animation = new Rotate3dAnimation(0.0F, 90.0F, display.getWidth() / 2.0F, 0.0F, 0.0F, false);

			animation.setStartOffset(0L);
			animation.setFillAfter(false);
			return animation;
		}

		return null;
	}

	public static Animation setStartOffsetIfNeeded(Animation animation, String sAnimation, int startOffset) {
		// The match ignores case ("##bounce##" matches), and sAnimation must not be null. The same
		// instance is returned, so the call can be chained.
		if (sAnimation.compareToIgnoreCase("##BOUNCE##") == 0) {
			animation.setStartOffset(startOffset);
		}
		return animation;
	}

	static private WindowManager getWindowManager(Context context) {
		WindowManager windowManager;

		windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// The lookup fails loudly instead of returning null, so getSpecialAnimation can use the
		// result without a check.
		if (windowManager == null) {
			throw new NullPointerException("Cannot obtain WindowManager instance");
		}

		return windowManager;
	}
}
