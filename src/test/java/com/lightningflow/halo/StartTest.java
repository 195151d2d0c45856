package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherActivityShowsTheSignInScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.lightningflow.halo");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo info = pm.resolveActivity(launch, 0);
        assertNotNull(info);
        assertEquals(HaloAccountActivity.class.getName(), info.activityInfo.name);

        HaloAccountActivity activity = Robolectric.buildActivity(HaloAccountActivity.class,
                new Intent(launch).setClassName(info.activityInfo.packageName, info.activityInfo.name))
                .setup().get();
        assertNotNull(activity.emailView);
        assertTrue(activity.signInButton.isShown());
        assertEquals("Email", activity.emailView.getHint().toString());
    }
}
