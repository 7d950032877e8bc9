/*
 * When the video is prepared, attaches a MediaController if controls evaluates to true. It then
 * runs onPrepared with the view and the MediaPlayer in a new scope.
 */
package com.norteren.app;

import android.widget.MediaController;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class VideoView extends SurfaceView {
	private LazyField<Action> onPrepared;
	private LazyField<Action> controls;

	@Override
	protected void setupView(final android.view.View view, final Scope scope) {
		super.setupView(view, scope);
		final android.widget.VideoView videoView = (android.widget.VideoView) view;
		videoView.setOnPreparedListener(mp -> {
			if (debug())
				debug("prepared");
			if (controls != null) {
				// controls is evaluated only at prepare time; a value that is not a boolean raises
				// an AppError instead of defaulting.
				Boolean theControls = evalToBoolean(controls, null, scope);
				if (theControls == null)
					throw new AppError("The field 'controls'"
							+ " evaluated to a non-boolean"
							+ " value");
				if (theControls) {
					MediaController mc = new MediaController(view.getContext());
					// The controller gets the id resource named mediaController, looked up by name
					// in the app package.
					mc.setId(easy.resources.getIdentifier("mediaController", "id", easy.appContext.getPackageName()));
					videoView.setMediaController(mc);
				}
			}
			if (onPrepared != null) {
				Scope sc = makeNewScope();
				sc.put("view", videoView);
				sc.put("_ThisView_", videoView);
				sc.put("mp", mp);
				executeBoxed("onPrepared", onPrepared.get(), sc);
			}
		});
	}
}
