/*
 * Checks that Glide, built from the application, is configured by the app's module, which shows in
 * a decode format of PREFER_ARGB_8888.
 */
package com.mivorio.dev137436.app330704;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

  /** Glide finds the module through the manifest when it starts; its own default is RGB_565. */
  @Test
  public void glideStartsWithTheAppsModule() throws Exception {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    // setAccessible lets the test call getDecodeFormat whatever its declared access.
    Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
    decodeFormat.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
  }
}
