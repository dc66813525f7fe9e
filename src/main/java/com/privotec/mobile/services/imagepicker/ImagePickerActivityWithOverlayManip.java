package com.privotec.mobile.services.imagepicker;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * The image picker whose overlay the user moves with a finger before taking or picking the
 * picture; the picture gets the overlay where it was left.
 */
public class ImagePickerActivityWithOverlayManip extends ImagePickerActivity {
	private float mLastX;
	private float mLastY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOverlayView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates, since the view moves under the finger.
				if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					v.setTranslationX(v.getTranslationX() + event.getRawX() - mLastX);
					v.setTranslationY(v.getTranslationY() + event.getRawY() - mLastY);
				}
				// Updated on every event, the down included, so each move adds only its own step.
				mLastX = event.getRawX();
				mLastY = event.getRawY();
				return true;
			}
		});
	}
}
