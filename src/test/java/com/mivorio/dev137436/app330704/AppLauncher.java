/*
 * A Robolectric run that starts the activity named by the package's launcher intent and runs its
 * services through a ServiceHost. It then forces a layout pass and prints the title, each visible
 * playlist row (with "> " marking the current one), the control buttons shown, and the track title
 * and time. Last it writes a PNG of the screen. The ServiceHost is created before the activity is
 * built, run once after setup and shut down at the end.
 */
package com.mivorio.dev137436.app330704;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): opens the app's launcher screen the way Android does, lets the
 * services it starts and binds run, prints what the screen shows and draws it to
 * target/Radio53766.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

  @Test
  public void launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ServiceHost host = new ServiceHost();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The class comes from the launcher intent, so the run follows the manifest; asSubclass throws
    // ClassCastException if that class is not an Activity.
    Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup drives the activity through create, start, resume and visible before it is read.
    Activity activity = Robolectric.buildActivity(type, launch).setup().get();
    // Runs after setup, so services that the activity started or bound during its start are
    // handled.
    host.run();

    View decor = activity.getWindow().getDecorView();
    // Measures at the decor's current size and then lays out, so every child has its size and
    // position before it is read or drawn.
    decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, decor.getWidth(), decor.getHeight());

    System.out.println("Title: " + activity.getTitle());
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Only the rows currently laid out are printed, that is, those that fit on the screen, not
    // every playlist item.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      System.out.println((row.findViewById(R.id.current_marker).getVisibility() == View.VISIBLE ? "> " : "  ")
          + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
    }
    System.out.println("Controls: " + shown(activity, R.id.play, "[play] ") + shown(activity, R.id.pause, "[pause] ")
        + shown(activity, R.id.stop, "[stop] ") + "\"" + text(decor, R.id.track_title) + "\" " + text(decor, R.id.time_current));

    // The bitmap matches the decor's size, so the whole window is captured.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // A relative path, resolved against the working directory; the target folder must already
    // exist or the FileOutputStream fails.
    File png = new File("target/Radio53766.png");
    try (OutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality value of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen: " + png.getAbsolutePath());
    host.shutDown();
  }

  private static String text(View parent, int id) {
    // String.valueOf turns null text into "null" rather than failing.
    return String.valueOf(((TextView) parent.findViewById(id)).getText());
  }

  private static String shown(Activity activity, int id, String label) {
    // Only VISIBLE counts; INVISIBLE and GONE both give an empty label.
    return activity.findViewById(id).getVisibility() == View.VISIBLE ? label : "";
  }
}
