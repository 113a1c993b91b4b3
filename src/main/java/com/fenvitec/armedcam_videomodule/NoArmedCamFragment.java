/*
 * Placeholder screen that animates its icon: the icon group pulses between full and 95% size about
 * its centre, and the back icon turns once per minute. Each animation restarts itself from its end
 * listener. onResume posts the first start to the view's queue so it runs later, and onDestroyView
 * clears both animations.
 */
package com.fenvitec.armedcam_videomodule;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class NoArmedCamFragment extends Fragment {

  RelativeLayout root;
  RelativeLayout iconLayout;
  ImageView backIcon;
  ImageView frontIcon;
  /**
   * False means the next pulse shrinks from 1 to 0.95 over 1000 ms, true that it grows back over
   * 500 ms; pulse flips it on each call.
   */
  boolean scaledUp = false;

  void pulse() {
    Animation scaleUp = new ScaleAnimation(scaledUp ? 0.95f : 1, scaledUp ? 1 : 0.95f,
        scaledUp ? 0.95f : 1, scaledUp ? 1 : 0.95f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleUp.setDuration(scaledUp ? 500 : 1000);
    scaleUp.setAnimationListener(new ScaleEndListener(this));
    iconLayout.startAnimation(scaleUp);
    scaledUp = !scaledUp;
  }

  void spin() {
    // The pivot is the back icon's centre in pixels, so it comes out as 0,0 if the view has no
    // size yet.
    Animation rotate = new RotateAnimation(0, 360, backIcon.getWidth() / 2,
        backIcon.getHeight() / 2);
    rotate.setDuration(60000);
    rotate.setInterpolator(new LinearInterpolator());
    rotate.setAnimationListener(new RotateEndListener(this));
    backIcon.startAnimation(rotate);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.noarmedcam, container, false);
    root = v.findViewById(R.id.root_nacRL);
    iconLayout = v.findViewById(R.id.ico_nacRL);
    backIcon = v.findViewById(R.id.ac_ico_back_nacIV);
    frontIcon = v.findViewById(R.id.ac_ico_front_nacIV);
    root.setOnClickListener(new RootClickListener(this));

    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    iconLayout.clearAnimation();
    backIcon.clearAnimation();
  }

  @Override
  public void onResume() {
    super.onResume();
    root.post(new PulseStarter(this));
  }
}
