/*
 * Opens the system share chooser for a file served by the app's own content provider. The provider
 * authority is the package name plus a configured suffix.
 */
package com.norteren.app;

import android.net.Uri;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class ShareAsset extends AppObject implements Action {
	private LazyField<Action> file;
	private LazyField<StringValue> provider;

	public Object execute(Scope scope) {
		String theFile = evalToString(file, null, scope);
		if (theFile == null || theFile.length() == 0)
			throw new AppError("The file path is null or empty", "file");
		String authority = easy.context.getPackageName() + "."
				+ provider.get().getString();
		Uri uri = Uri.parse("content://" + authority + "/" + theFile);
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		String mimeType = easy.files.getFileMimeType(theFile);
		intent.setType(mimeType);
		android.content.Intent chooser = android.content.Intent.createChooser(intent, null);
		easy.context.startActivity(chooser);
		// The send intent, not the chooser, becomes the scope result, while the method itself
		// returns null.
		scope.putResult(intent);
		return null;
	}
}
