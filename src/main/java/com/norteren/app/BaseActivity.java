package com.norteren.app;

import com.norteren.app.app.Component;

/**
 * Base of Activity.
 */
public abstract class BaseActivity extends Component {
}
