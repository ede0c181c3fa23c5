/*
 * Shows a single AppView, built with this activity as its context, as the activity's entire
 * content.
 */
package com.ixledor.app_wsdrumkit1790342654511;

import android.app.Activity;
import android.os.Bundle;

import com.ixledor.generatedapp.AppView;

public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new AppView(this));
    }
}
