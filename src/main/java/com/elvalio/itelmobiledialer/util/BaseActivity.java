package com.elvalio.itelmobiledialer.util;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the app's screens: an AppCompat activity, so that each screen may use a Toolbar as its action bar. */
public abstract class BaseActivity extends AppCompatActivity {
}
