/*
 * Robolectric tests of Main with no main app installed. Setup launches Main with the choreographer
 * paused and finds the NoArmedCamFragment by its tag. The tests then check that the fragment sits
 * in root_mRL with its icon drawn, that it stays single across a pause and resume, and that a tap
 * opens the market listing.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Without the main app, Main shows the placeholder. */
public class MainTest extends ModuleTest {

  ActivityController<Main> controller;
  Main main;
  NoArmedCamFragment placeholder;

  @Before
  public void launchWithoutMainApp() {
    // The placeholder's pulse and spin restart themselves forever on a running choreographer.
    ShadowChoreographer.setPaused(true);
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
    // If Main adds no fragment under this tag, placeholder is null and both tests fail on it.
    placeholder = (NoArmedCamFragment) main.getFragmentManager().findFragmentByTag("2131034113");
  }

  @Test
  public void placeholderShows() {
    assertSame(placeholder, main.getFragmentManager().findFragmentById(R.id.root_mRL));
    assertSame(main.rootLayout, placeholder.getView().getParent());
    assertNotNull(placeholder.frontIcon.getDrawable());
    // the screen goes off and on again: still one placeholder
    controller.pause().resume();
    // A fragment added again on resume would show up here as a second child.
    assertEquals(1, main.rootLayout.getChildCount());
  }

  @Test
  public void tapLeadsToTheMainAppsStoreListing() {
    placeholder.root.performClick();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("market://details?id=com.fenvitec.armedcam_main"), intent.getData());
  }
}
