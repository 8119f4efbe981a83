/*
 * A single Robolectric test that launches Radio53766 and checks three custom views.
 * ScrollingTextView keeps its focus after focus is taken away, ScrimInsetsFrameLayout draws a
 * scrim over a bottom inset, and DetachingRecyclerView drops its adapter once removed from its
 * window. The finally tears down the screen and shuts down the ServiceHost even when an assertion
 * fails.
 */
package com.mivorio.dev137436.app330704;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app's own views, in the layouts of the launched screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppViewsTest {

  @Test public void theScreensOwnViewsDoTheirPart() {
    Application app = RuntimeEnvironment.getApplication();
    // Hands AsyncTask background work to an executor that runs it at once on the calling thread.
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    ServiceHost host = new ServiceHost();
    ActivityController<Radio53766> screen = Robolectric.buildActivity(Radio53766.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    try {
      Radio53766 activity = screen.setup().get();
      host.run();
      ScrollingTextView title = (ScrollingTextView) activity.findViewById(R.id.track_title);
      // Both kinds of focus loss are sent, the view's own and the window's.
      title.onFocusChanged(false, View.FOCUS_DOWN, null);
      title.onWindowFocusChanged(false);
      assertTrue("the marquee keeps running", title.isFocused());

      ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
      ScrimInsetsFrameLayout scrim = (ScrimInsetsFrameLayout) content.getChildAt(0);
      // The last pixel row, which lies inside the 20-pixel bottom inset applied below.
      int bottom = content.getHeight() - 1;
      // The colour there before any scrim, taken at x = 0.
      int beneath = draw(content).getPixel(0, bottom);
      scrim.fitSystemWindows(new Rect(0, 0, 0, 20));
      // A view that will not draw would have its scrim skipped by its parent, so drawing must be
      // on.
      assertFalse(scrim.willNotDraw());
      Bitmap scrimmed = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      // The expected pixel is the old colour with the translucent black scrim composed over it.
      scrimmed.eraseColor(beneath);
      new Canvas(scrimmed).drawColor(0x44000000); // audio_main's insetForeground
      // Makes sure the scrim changes the colour, so the equality that follows proves the scrim was
      // actually drawn.
      assertNotEquals(beneath, scrimmed.getPixel(0, 0));
      assertEquals(scrimmed.getPixel(0, 0), draw(content).getPixel(0, bottom));

      DetachingRecyclerView list = (DetachingRecyclerView) activity.findViewById(R.id.recycler);
      // Removing the list from its parent takes it off the window.
      assertNotNull(list.getAdapter());
      ((ViewGroup) list.getParent()).removeView(list);
      assertNull("off its window, the list drops its adapter", list.getAdapter());
    } finally {
      // Runs pause, stop and destroy in lifecycle order, so the activity can release what it holds
      // before the host shuts down.
      screen.pause().stop().destroy();
      host.shutDown();
    }
  }

  /** Draws view as its parent does, so a view that will not draw is skipped. */
  private static Bitmap draw(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }
}
