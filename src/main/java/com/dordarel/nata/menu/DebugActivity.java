/*
 * Shows the debug screen with one button forced into its disabled state at creation, and closes
 * the screen when its back handler is clicked.
 */
package com.dordarel.nata.menu;

import android.os.Bundle;
import android.view.View;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataActivity;

public class DebugActivity extends NataActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_debug);
    View debugButtonTreatmentAddDisabled = findViewById(R.id.debug_button_treatment_add_disabled);
    // Disabled in code rather than left to the layout's default, so this button always appears
    // disabled.
    debugButtonTreatmentAddDisabled.setEnabled(false);
  }

  public void onBackClick(View view) {
    finish();
  }
}
