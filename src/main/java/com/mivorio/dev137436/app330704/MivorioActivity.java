/*
 * The base class for the app's screens. onCreate asks the subclass for its layout and then, if the
 * subclass wants one, installs R.id.toolbar as the support action bar with optional up navigation.
 * onPostCreate runs after the subclass has finished its own onCreate; it reads the toolbar's
 * background colour and reports it through onToolbarSwatchReady. PreferenceHelper reads the stored
 * style from the default shared preferences.
 */
package com.mivorio.dev137436.app330704;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base screen. A subclass supplies its layout through {@link #setContentView()} and
 * says through the hooks below whether it has a toolbar and a parent to go up to.
 */
public abstract class MivorioActivity extends AppCompatActivity {

  /**
   * Answers whether a stored preference holds a given value.
   */
  public static class PreferenceHelper {

    /**
     * The app's layout style, for example "material". Nothing is stored by default.
     */
    static final String STYLE_KEY = "style";

    /**
     * True when the stored style equals value. With nothing stored it is false.
     */
    public boolean matches(Context context, String value) {
      // Checking value first keeps a null value out of the comparison; with no style stored,
      // getString returns its null default, which equals no string.
      return value != null && value.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(STYLE_KEY, null));
    }
  }

  /**
   * Set only when the toolbar is enabled and the layout has R.id.toolbar; otherwise null, which
   * also skips the colour report in onPostCreate.
   */
  private Toolbar toolbar;

  /**
   * Sets the screen's layout. Called first thing in onCreate.
   */
  protected abstract void setContentView();

  /**
   * Whether the layout's R.id.toolbar becomes the action bar.
   */
  protected abstract boolean isToolbarEnabled();

  /**
   * Whether the toolbar offers up navigation.
   */
  protected abstract boolean isParentReachable();

  protected abstract boolean isDetailActivity();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  /**
   * The class names of the screens this one belongs under, relative to the package.
   */
  public abstract String[] getParentClassNamesArray();

  /**
   * Reports the toolbar's colours once the screen is built: its background colour, or -1 when it
   * has none of its own, and its text colour, which is -1: that comes from the toolbar's theme.
   */
  protected abstract void onToolbarSwatchReady(int background, int foreground);

  /**
   * Called when an ad may be loaded after the screen has shown its content.
   */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before findViewById, because the toolbar is looked up in the layout this sets.
    setContentView();
    if (isToolbarEnabled()) {
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      // A layout without R.id.toolbar is tolerated: nothing is installed and toolbar stays null.
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is checked for null even right after setSupportActionBar.
        if (actionBar != null && isParentReachable()) {
          actionBar.setDisplayHomeAsUpEnabled(true);
        }
      }
    }
  }

  /**
   * The colours are reported after the subclass's onCreate, so the views it adds there (such as
   * inflated view stubs) are in place.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (toolbar != null) {
      Drawable background = toolbar.getBackground();
      // A background that is not a plain ColorDrawable, such as a gradient, an image or none at
      // all, is reported as -1.
      onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
    }
  }

  /**
   * Once the toolbar is the support action bar, the title set here shows on it.
   */
  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /**
   * Finishes a menu the subclass has filled. addBaseItems asks for the base screen's own items;
   * this base has none.
   */
  protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
    // The inflater and addBaseItems are not used; the result is AppCompatActivity's own, which
    // decides whether the menu is shown.
    return super.onCreateOptionsMenu(menu);
  }
}
