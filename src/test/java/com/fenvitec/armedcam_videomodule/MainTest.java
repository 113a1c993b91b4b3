package com.fenvitec.armedcam_videomodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

/** Without the main app, Main shows the placeholder. */
public class MainTest extends ModuleTest {

  Main main;
  NoArmedCamFragment placeholder;

  @Before
  public void launchWithoutMainApp() {
    // The placeholder's pulse and spin restart themselves forever on a running choreographer.
    ShadowChoreographer.setPaused(true);
    main = Robolectric.buildActivity(Main.class).setup().get();
    placeholder = (NoArmedCamFragment) main.getFragmentManager().findFragmentByTag("2131034113");
  }

  @Test
  public void placeholderShows() {
    assertSame(placeholder, main.getFragmentManager().findFragmentById(R.id.root_mRL));
    assertSame(main.rootLayout, placeholder.getView().getParent());
    assertNotNull(placeholder.frontIcon.getDrawable());
  }

  @Test
  public void tapLeadsToTheMainAppsStoreListing() {
    placeholder.root.performClick();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("market://details?id=com.fenvitec.armedcam_main"), intent.getData());
  }
}
