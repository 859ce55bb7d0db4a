/*
 * Checks, under Robolectric, that the app runs as MyApp and that the package's launcher intent
 * resolves to LoginActivity. It then starts that login screen with the same intent and checks that
 * tapping its "Registrarse" button starts RegisterActivity.
 */
package com.welvolio.modelo1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.welvolio.modelo1.App.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginUnderMyAppWhichLeadsToRegister() {
        assertTrue(Steps.app() instanceof MyApp);
        // The package filter keeps resolution to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.welvolio.modelo1");
        ResolveInfo launcher = Steps.app().getPackageManager().resolveActivity(main, 0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);
        // setup() takes the activity through create, start and resume, so the button is laid out
        // and clickable.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();

        Steps.click(login, "Registrarse");
        assertEquals(RegisterActivity.class.getName(), Steps.next(login).getComponent().getClassName());
    }
}
