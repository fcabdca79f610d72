package com.fenletor.gokds;

import android.content.Context;
import android.content.Intent;

import com.fenletor.gokds.ui.MainActivity;
import com.fenletor.gokds.ui.SplashScreen;
import com.fenletor.gokds.ui.WaitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    static final String SERVER = "http://127.0.0.1:9";

    private String startWithFiles(String mode) throws Exception {
        Context context = Fixture.presetDevice(mode, SERVER);
        Fixture.writeConfigFiles(context, SERVER, "tcp://127.0.0.1:9");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = Fixture.nextStartedActivity(splash);
        return next.getComponent().getClassName();
    }

    @Test
    public void withConfigFilesMode1OpensMainActivity() throws Exception {
        assertEquals(MainActivity.class.getName(), startWithFiles("1"));
    }

    @Test
    public void withConfigFilesMode5OpensWaitActivity() throws Exception {
        assertEquals(WaitActivity.class.getName(), startWithFiles("5"));
    }
}
