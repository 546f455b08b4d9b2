/*
 * Stacks a center fragment under left and right side panels and slides one side in or out at a
 * time, pairing an alpha fade on the side's container with a position slide on its panel.
 * currentBird records the open side as -1 for left, 0 for none and 1 for right. switchBird and
 * slideOutBird read and update it, and the end-of-slide listener checks it again so that a panel
 * reopened mid-animation is not hidden. Each side either hosts an FJFragment in its own view or
 * shows an inflated menu view whose visibility follows its container. Callers set the classes or
 * menus first and then run initFragments, which needs an Activity context and adds the center
 * before the side fragments.
 */
package com.zennovia.camera.Layouts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zennovia.base.FJFragment;
import com.zennovia.base.Helpers.FJLog;
import com.zennovia.camera.R;

/**
 * Hosts a center fragment with left and right panels that slide in over it. Each side shows either
 * an FJFragment, when a class is set, or an inflated menu view. At most one side is shown at a
 * time.
 */
final public class ThreeBirdsLayout extends FrameLayout {
	/**
	 * Callbacks fired by the public show and hide methods right after they start the change,
	 * whether or not the side was already in that state.
	 */
	public interface ThreeBirdsListener {
		void onLeftShown();
		void onLeftHidden();
		void onRightHidden();
	}
	private static final String TAG = ThreeBirdsLayout.class.getSimpleName();
	/**
	 * When non-null, the left side hosts a fragment of this class instead of the menu view.
	 */
	private Class<? extends FJFragment> leftBirdClass;
	private Bundle leftBirdArgs;
	/**
	 * When true, a tap on the left fragment view closes the left side.
	 */
	private boolean leftClickable;
	/**
	 * Layout resource inflated into the left menu view by setLeftMenu; zero or a negative value
	 * inflates nothing.
	 */
	private int leftMenuId;
	private Class<? extends FJFragment> rightBirdClass;
	private Bundle rightBirdArgs;
	private boolean rightClickable;
	private Class<? extends FJFragment> centerBirdClass;
	private Bundle centerBirdArgs;
	/**
	 * Which side is open: -1 left, 0 none, 1 right.
	 */
	private int currentBird = 0;
	/**
	 * Becomes true when the view state is saved and false again when it is restored.
	 */
	private boolean stateSaved = false;
	private ThreeBirdsListener listener;

	/**
	 * Side -1 with a left class or side 1 with a right class gives true, and 0 gives false. The
	 * result selects the fragment view or the menu view, and an end alpha of 1 or 0.7.
	 */
	private boolean hasBirdFragment(int bird) {
		return bird == -1 && leftBirdClass != null || bird==1 && rightBirdClass!=null;
	}
	/**
	 * Opens side -1 or 1. A call for the side that is already open does nothing. The opposite side
	 * is closed without animation first, so currentBird passes through 0 before it is set to the
	 * new side.
	 */
	private void switchBird(int bird) {
		if (bird != currentBird) {
			// Hide the opposite bird
			slideOutBird(bird * -1, true);
			// Resource ids of the chosen side's container, menu view and fragment view.
			int birdContainerId = bird == -1 ? R.id.left_bird_container_id : R.id.right_bird_container_id;
			int uninitializedBirdId = bird == -1 ? R.id.left_bird_menu_id : R.id.right_bird_menu_id;
			int initializedBirdId = bird == -1 ? R.id.left_bird_id : R.id.right_bird_id;
			// Menu sides fade in only to 0.7 alpha, while fragment sides become fully opaque.
			float leftBirdAlpha = hasBirdFragment(bird) ? 1f : .7f;
			RelativeLayout bFragment = (RelativeLayout) findViewById(hasBirdFragment(bird) ? initializedBirdId : uninitializedBirdId);
			RelativeLayout bContainer = (RelativeLayout) findViewById(birdContainerId);
			// Only a menu view has its visibility toggled; a fragment view stays as it is and
			// shows or hides with its container.
			bContainer.setVisibility(RelativeLayout.VISIBLE);
			if (!hasBirdFragment(bird)) {
				bFragment.setVisibility(RelativeLayout.VISIBLE);
			}
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(bContainer, "alpha", 0, leftBirdAlpha);
			fadeIn.setDuration(500);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			ObjectAnimator slideIn;
			// A panel rotated by 270 or 90 degrees slides along y, and an unrotated one slides
			// along x, starting one panel width away. Example for the left side (-1) with width
			// 300 and translationX 0: at 270, y runs 300→0; at 90, y runs -300→0; unrotated, x
			// runs -300→0.
			if (bFragment.getRotation() == 270) {
				slideIn = ObjectAnimator.ofFloat(bFragment, "y", -bird * bFragment.getWidth() - bFragment.getTranslationX(), 0 - bFragment.getTranslationX());
			} else if (bFragment.getRotation() == 90) {
				slideIn = ObjectAnimator.ofFloat(bFragment, "y", bird * bFragment.getWidth() + bFragment.getTranslationX(), 0 - bFragment.getTranslationX());
			} else {
				slideIn = ObjectAnimator.ofFloat(bFragment, "x", bird * bFragment.getWidth(), 0);
			}
			// The slide takes 200 ms and the fade takes 500 ms, so the panel settles before the
			// fade ends.
			slideIn.setDuration(200);
			slideIn.setInterpolator(new DecelerateInterpolator());
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.play(fadeIn).with(slideIn);
			animatorSet.start();
			// Set as soon as the animation starts, not when it ends.
			currentBird = bird;
		}
	}
	/**
	 * Acts only when the given side is the open one. hideImmediately skips the animation and hides
	 * the views at once.
	 */
	private void slideOutBird(int bird, boolean hideImmediately) {
		if (currentBird == bird) {
			int birdContainerId = bird == -1 ? R.id.left_bird_container_id : R.id.right_bird_container_id;
			int uninitializedBirdId = bird == -1 ? R.id.left_bird_menu_id : R.id.right_bird_menu_id;
			int initializedBirdId = bird == -1 ? R.id.left_bird_id : R.id.right_bird_id;
			RelativeLayout bFragment = (RelativeLayout) findViewById(hasBirdFragment(bird) ? initializedBirdId : uninitializedBirdId);
			RelativeLayout bContainer = (RelativeLayout) findViewById(birdContainerId);
			if (!hideImmediately) {
				// The fade starts from the same alpha that switchBird ended on.
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(bContainer, "alpha", hasBirdFragment(bird) ? 1f : 0.7f, 0f);
				fadeOut.setDuration(200);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				ObjectAnimator slideOut;
				// These paths reverse the switchBird ones, so each ends one panel width off toward
				// the side's own edge.
				if (bFragment.getRotation() == 270) {
					slideOut = ObjectAnimator.ofFloat(bFragment, "y", 0 - bFragment.getTranslationX(), -bird * bFragment.getWidth() - bFragment.getTranslationX());
				} else if (bFragment.getRotation() == 90) {
					slideOut = ObjectAnimator.ofFloat(bFragment, "y", 0 - bFragment.getTranslationX(), bird * bFragment.getWidth() + bFragment.getTranslationX());
				} else {
					slideOut = ObjectAnimator.ofFloat(bFragment, "x", 0, bird * bFragment.getWidth());
				}
				slideOut.setDuration(200);
				slideOut.setInterpolator(new AccelerateInterpolator());
				// Add an animation listener that hides the container and the bird afterwards
				slideOut.addListener(new BirdHideListener(this, bContainer, bird, bFragment));

				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.play(fadeOut).with(slideOut);
				animatorSet.start();
			} else {
				// An immediate hide also hides the menu view on a menu side; a fragment view keeps
				// its visibility and is hidden with its container.
				bContainer.setVisibility(RelativeLayout.INVISIBLE);
				if (!hasBirdFragment(bird)) {
					bFragment.setVisibility(RelativeLayout.INVISIBLE);
				}
			}
			// Resets to 0: for the left side -1 + 1 = 0, for the right 1 - 1 = 0. This runs before
			// any slide-out ends, which is why BirdHideListener checks currentBird again.
			currentBird += -1 * bird;
		}
	}
	/**
	 * Inflates the three-panel layout as children of this view. Every constructor calls it, so the
	 * ids looked up elsewhere exist.
	 */
	private void inflateLayout(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.three_birds_layout, this, true);
	}
	/**
	 * Replaces whatever is in the left fragment view with a new fragment. It logs and returns
	 * false if instantiation or the transaction throws, and returns true otherwise, including when
	 * no class is set.
	 */
	private boolean initLeftBird() {
		if (leftBirdClass != null) {
			// The context must be an Activity; any other context throws ClassCastException here,
			// outside the catch.
			Activity activity = (Activity) getContext();
			try {
				RelativeLayout leftContainer = (RelativeLayout) findViewById(R.id.left_bird_id);
				if (leftClickable) {
					leftContainer.setOnClickListener(new BirdContainerClick(this));
				}
				// The fragment view gets full opacity and no background.
				leftContainer.setAlpha(1f);
				leftContainer.setBackground(null);
				// newInstance needs an accessible no-argument constructor; otherwise the exception
				// is caught below and the method returns false.
				FJFragment leftFragment = leftBirdClass.newInstance();
				leftFragment.setArguments(leftBirdArgs);
				activity.getFragmentManager().beginTransaction().replace(R.id.left_bird_id, leftFragment, leftBirdClass.getSimpleName()).commit();
			} catch (IllegalStateException | InstantiationException | IllegalAccessException e) {
				FJLog.error(TAG, e.getMessage(), e);
				return false;
			}
		}
		return true;
	}
	/**
	 * Same steps as initLeftBird, applied to the right fragment view; with rightClickable set, a
	 * tap there closes the right side.
	 */
	private boolean initRightBird() {
		if (rightBirdClass != null) {
			Activity activity = (Activity) getContext();
			try {
				RelativeLayout rightContainer = (RelativeLayout) findViewById(R.id.right_bird_id);
				if (rightClickable) {
					rightContainer.setOnClickListener(new RightBirdContainerClick(this));
				}
				rightContainer.setAlpha(1f);
				rightContainer.setBackground(null);
				FJFragment rightFragment = rightBirdClass.newInstance();
				rightFragment.setArguments(rightBirdArgs);
				activity.getFragmentManager().beginTransaction().replace(R.id.right_bird_id, rightFragment, leftBirdClass.getSimpleName()).commit();
			} catch (IllegalStateException | InstantiationException | IllegalAccessException e) {
				FJLog.error(TAG, e.getMessage(), e);
				return false;
			}
		}
		return true;
	}
	private boolean initCenterBird() {
		if (centerBirdClass != null) {
			Activity activity = (Activity) getContext();
			try {
				// A fragment already registered under the class's simple name, such as one
				// restored by the fragment manager, is reused and only shown; otherwise a new one
				// is added.
				FJFragment centerFragment = (FJFragment) activity.getFragmentManager().findFragmentByTag(centerBirdClass.getSimpleName());
				if (centerFragment == null) {
					centerFragment = centerBirdClass.newInstance();
					centerFragment.setArguments(centerBirdArgs);
					activity.getFragmentManager().beginTransaction().add(R.id.center_bird_id, centerFragment, centerBirdClass.getSimpleName()).commit();
				} else {
					activity.getFragmentManager().beginTransaction().show(centerFragment).commit();
				}
			} catch (IllegalStateException | InstantiationException | IllegalAccessException e) {
				FJLog.error(TAG, e.getMessage(), e);
				return false;
			}
		}
		return true;
	}
	public ThreeBirdsLayout(Context context) {
		super(context);
		inflateLayout();
	}

	public ThreeBirdsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();
	}

	public ThreeBirdsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflateLayout();
	}

	public ThreeBirdsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		inflateLayout();
	}
	/**
	 * Opens the left side and then notifies the listener, even when the left side was already
	 * open.
	 */
	public void showLeftBird() {
		switchBird(-1);
		if (listener != null) {
			listener.onLeftShown();
		}
	}

	/**
	 * Switches the left side to menu mode by clearing any fragment class and arguments. It then
	 * inflates the menu layout into the menu view and leaves that view invisible until it is
	 * shown. With clickable set, a tap on the left container closes the side.
	 */
	public void setLeftMenu(int menuLayout, boolean clickable) {
		leftBirdClass = null;
		leftBirdArgs = null;
		leftClickable = clickable;
		leftMenuId = menuLayout;
		if (leftMenuId > 0) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(leftMenuId, (ViewGroup) findViewById(R.id.left_bird_menu_id), true);
			RelativeLayout leftMenu = (RelativeLayout) findViewById(R.id.left_bird_menu_id);
			leftMenu.setVisibility(INVISIBLE);
			if (leftClickable) {
				RelativeLayout leftContainer = (RelativeLayout) findViewById(R.id.left_bird_container_id);
				leftContainer.setOnClickListener(new LeftMenuClickListener(this));
			}
		}
	}

	/**
	 * Only stores the class and arguments; nothing is created until initFragments runs.
	 */
	public void setCenterBird(Class<? extends FJFragment> centerFragmentClass, Bundle args) {
		centerBirdClass = centerFragmentClass;
		centerBirdArgs = args;
	}

	/**
	 * Closes the left side, animated unless immediately is true, and notifies the listener even if
	 * the left side was not open.
	 */
	public void hideLeftBird(boolean immediately) {
		slideOutBird(-1, immediately);
		if (listener != null) {
			listener.onLeftHidden();
		}
	}
	public void hideRightBird(boolean immediately) {
		slideOutBird(1, immediately);
		if (listener != null) {
			listener.onRightHidden();
		}
	}

	public boolean isLeftSelected() {
		return currentBird == -1;
	}
	/**
	 * Runs center, then left, then right, stopping at the first failure, and returns true only if
	 * all three succeed.
	 */
	public boolean initFragments() {
		boolean ok = initCenterBird();
		if(ok) {
			ok = initLeftBird();
		}
		if(ok){
			ok = initRightBird();
		}
		return ok;
	}
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override protected void onRestoreInstanceState(Parcelable state) {
		stateSaved = false;
		super.onRestoreInstanceState(state);
	}

	@Override protected Parcelable onSaveInstanceState() {
		stateSaved = true;
		return super.onSaveInstanceState();
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void setThreeBirdsListener(ThreeBirdsListener listener) {
		this.listener = listener;
	}

	/**
	 * At the end of a slide-out, hides the container and, on a menu side, the menu, unless the
	 * side was shown again meanwhile.
	 */
	private static final class BirdHideListener extends AnimatorListenerAdapter {
		private final ThreeBirdsLayout layout;
		private final View container;
		private final int bird;
		private final View birdView;

		BirdHideListener(ThreeBirdsLayout layout, View container, int bird, View birdView) {
			this.layout = layout;
			this.container = container;
			this.bird = bird;
			this.birdView = birdView;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// Leaves the views alone if this side was reopened during the slide-out.
			if (layout.currentBird == bird)
				return;
			container.setVisibility(INVISIBLE);
			if (!layout.hasBirdFragment(bird))
				birdView.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Closes the left side when the left fragment view is tapped.
	 */
	private static final class BirdContainerClick implements OnClickListener {
		private final ThreeBirdsLayout layout;

		BirdContainerClick(ThreeBirdsLayout layout) {
			this.layout = layout;
		}

		@Override
		public void onClick(View v) {
			layout.hideLeftBird(false);
		}
	}

	/**
	 * Closes the right side when the right fragment view is tapped.
	 */
	private static final class RightBirdContainerClick implements OnClickListener {
		private final ThreeBirdsLayout layout;

		RightBirdContainerClick(ThreeBirdsLayout layout) {
			this.layout = layout;
		}

		@Override
		public void onClick(View v) {
			layout.hideRightBird(false);
		}
	}

	/**
	 * A tap on the dimmed area around the left menu closes it.
	 */
	private static final class LeftMenuClickListener implements OnClickListener {
		private final ThreeBirdsLayout layout;

		LeftMenuClickListener(ThreeBirdsLayout layout) {
			this.layout = layout;
		}

		@Override
		public void onClick(View v) {
			layout.hideLeftBird(false);
		}
	}
}
