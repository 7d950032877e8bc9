/*
 * Supplies a script whose source text is read from an asset file, and runs it through the common
 * Script execution path.
 */
package com.norteren.app;

import android.util.Log;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import java.io.IOException;

public class ScriptFile extends Script {
	private LazyField<AssetFile> file;

	public String getText() {
		try {
			return file.get().read();
		} catch (IOException ex) {
			// A read failure is logged, then rethrown as an AppError tied to the file field, so
			// callers never see the IOException.
			Log.e("ScriptFile", "error", ex);
			if (debug())
				debug("Cannot read the file: " + ex.getMessage());
			throw new AppError("No script file in assets: "
					+ file.get().getName(), "file");
		}
	}

	@Override
	public String getSourceName() {
		return file.get().getName();
	}

	public Object execute(Scope scope) {
		return super.executeCommon(scope);
	}

	@Override
	public String getTraceText() {
		return super.getTraceText() + " " + file.get().getName();
	}
}
