/*
 * Stand-in for the main app's drawables, as the Resources that the module gets for its package:
 * small plain PNG placeholders, each one solid shape, looked up by name in the main app's package.
 */
package com.fenvitec.armedcam_main;

import android.content.res.Resources;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class Drawables extends Resources {

  /** The watermark and the overlays that the example recordings' labels name. */
  static final List<String> NAMES = Arrays.asList("armedcam_watermark", "hud", "target", "reticle",
      "sniperview");
  private static final int FIRST_ID = 0x7f020001;

  Drawables(Resources base) {
    super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
  }

  @Override
  public int getIdentifier(String name, String defType, String defPackage) {
    // Only these five drawables of the main app resolve; Android's Resources would also look up
    // other packages, other types and package:type/entry names.
    int index = NAMES.indexOf(name);
    return "drawable".equals(defType) && MainApp.PACKAGE.equals(defPackage) && index >= 0
        ? FIRST_ID + index : 0;
  }

  @Override
  public InputStream openRawResource(int id) {
    int index = id - FIRST_ID;
    if (index < 0 || index >= NAMES.size()) {
      throw new NotFoundException("no drawable with id " + id);
    }
    return Drawables.class.getResourceAsStream("/armedcam_main/" + NAMES.get(index) + ".png");
  }
}
