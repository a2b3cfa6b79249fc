package com.dordarel.nata.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunOpensTheWizard() throws Exception {
        Activity screen = AppHost.start();
        assertTrue(screen.getClass().getName(), screen instanceof WizardActivity);
    }
}
