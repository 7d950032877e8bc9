/*
 * Hosts a generated screen. onCreate builds an Easy runtime on this activity, attaches a view
 * model, starts the App and requires an Activity feature named after the concrete class's simple
 * name. Menu callbacks go to the runtime's events first, and the back key goes to the first
 * BackButtonHandler tagged on a view in the window.
 */
package com.norteren.ab.easy;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.norteren.ab.JSActivity;
import com.norteren.easy.R;

/**
 * The host activity: a generated activity class extends it, and its simple name names the
 * Activity node that builds the screen.
 */
public class EasyActivity extends AppCompatActivity {
    protected Easy easy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Easy's constructor throws if app.runtime cannot be read, so the activity fails to start
        // without an image.
        easy = new Easy(this);
        // The view model survives configuration changes, so data stored in it outlives this Easy,
        // which is rebuilt on every onCreate.
        easy.viewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory())
                .get(EasyViewModel.class);
        easy.startApp();
        // For example, a subclass Hello needs a feature named Hello of type Activity; without one,
        // onCreate throws.
        if (easy.findFeature(getClass().getSimpleName(), com.norteren.app.Activity.class) == null)
            throw new IllegalStateException("No activity " + getClass().getSimpleName() + " in app.runtime");
    }

    public Easy getEasy() {
        return easy;
    }

    public View findViewByName(String name) {
        int id = getResources().getIdentifier(name, "id", getPackageName());
        // getIdentifier gives 0 for an unknown name, which is returned as null instead of being
        // looked up.
        return id == 0 ? null : findViewById(id);
    }

    /**
     * No JavaScript activity hosts this one.
     */
    public JSActivity getJSActivity() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a handler result equal to Boolean.TRUE claims the callback; any other result, null
        // included, falls through to the default behavior.
        return Boolean.TRUE.equals(easy.events.dispatchEvent("onCreateOptionsMenu", menu))
                || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return Boolean.TRUE.equals(easy.events.dispatchEvent("onPrepareOptionsMenu", menu))
                || super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return Boolean.TRUE.equals(easy.events.dispatchEvent("onMenuItemSelected", item))
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        BackButtonHandler handler = findBackButtonHandler(getWindow().getDecorView());
        // A handler result of 0 means the press was consumed. With no handler, or any other
        // result, the default back behavior runs.
        if (handler == null || handler.onBackPressed() != 0)
            super.onBackPressed();
    }

    private static BackButtonHandler findBackButtonHandler(View view) {
        // Depth-first search that checks a view's own tag before its children, so the first tagged
        // view in tree order wins.
        Object tag = view.getTag(R.id._backButtonHandler_);
        if (tag instanceof BackButtonHandler)
            return (BackButtonHandler) tag;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BackButtonHandler handler = findBackButtonHandler(((ViewGroup) view).getChildAt(i));
                if (handler != null)
                    return handler;
            }
        return null;
    }
}
