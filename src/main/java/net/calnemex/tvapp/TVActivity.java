/*
 * Starts the base activity in TV mode by setting the inherited tvMode flag before the base
 * onCreate runs.
 */
package net.calnemex.tvapp;

import android.os.Bundle;

public class TVActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        tvMode = true;
        super.onCreate(savedInstanceState);
    }
}
