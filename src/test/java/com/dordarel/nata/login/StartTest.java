/*
 * Checks where starting the app leads. A fresh install opens the wizard, and after the wizard the
 * phone menu opens. With a saved password, starting opens the login screen instead: a wrong
 * password clears the field and stays there, and the right one opens the menu.
 */
package com.dordarel.nata.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.menu.MenuActivityPhone;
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
        // The second start runs with the wizard finished, so the same entry point now reaches the
        // phone menu.
        screen = AppHost.startAfterWizard();
        assertTrue(screen.getClass().getName(), screen instanceof MenuActivityPhone);
    }

    @Test
    public void passwordScreenRefusesAWrongPasswordAndLetsTheRightOneIn() throws Exception {
        AppHost.startAfterWizard();
        // Saving a password before the next start is what turns that start into the login screen
        // instead of the menu.
        NataGeneralParams params = NataGeneralParams.getInstance(AppHost.context());
        params.setNewUserPassword("2468");
        params.save();
        Activity login = AppHost.start();
        assertTrue(login.getClass().getName(), login instanceof LoginActivity);
        EditText password = login.findViewById(R.id.editTextPassword);

        password.setText("1357"); // one failure only: the fifth ends the process
        login.findViewById(R.id.buttonLogin).performClick();
        // A wrong password starts no activity, empties the field and leaves the login screen open
        // for another try.
        assertNull(AppHost.next(login));
        assertEquals("", password.getText().toString());
        assertFalse(login.isFinishing());

        password.setText("2468");
        login.findViewById(R.id.buttonLogin).performClick();
        // The field is cleared after the failure, so the new text replaces it completely.
        assertTrue(AppHost.next(login) instanceof MenuActivityPhone);
    }
}
