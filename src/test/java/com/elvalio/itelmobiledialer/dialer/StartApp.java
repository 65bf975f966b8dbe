package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.switchserver.StandInSwitch;

/**
 * Starts the app (README, "Start the app"): the launcher from its MAIN/LAUNCHER intent under
 * Robolectric, the stand-in switch on 127.0.0.1, the permission dialogs answered as a user who
 * agrees. Prints what the user is asked and the texts on the screen, and writes the screen to
 * target/start-screen.png. Not part of the test suite (run it by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {StartApp.PlatformTabHost.class, StartApp.PlatformTabSpec.class, StartApp.TabChildStarter.class})
public class StartApp {
    private static AppDriver driver;

    /** The platform's TabHost in place of Robolectric's shadow, which adds no indicator views. */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    /** The platform's TabSpec in place of Robolectric's shadow, so the TabHost gets its indicator and content. */
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    /**
     * Starts a tab's activity as the TabActivity's child, which the platform's LocalActivityManager
     * can't under Robolectric, and hands its window to the TabHost.
     */
    @Implements(LocalActivityManager.class)
    public static class TabChildStarter {
        @RealObject
        private LocalActivityManager realObject;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Activity parent = ReflectionHelpers.getField(realObject, "mParent");
            return driver.startChild(parent, Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).getWindow();
        }
    }

    @Test
    public void start() throws Exception {
        driver = new AppDriver();
        driver.log = line -> System.out.println("  " + line);
        StandInSwitch server = LauncherTest.startSwitch(driver.app);
        try {
            RootActivity.splashFlag = true;
            driver.bindable(DialerService.class);
            System.out.println("Launcher: " + driver.launch().getClass().getName());
            while (driver.agreeToDialog()) {
                driver.step();
            }
            assertTrue("the root screen's tabs did not come up", driver.await(() -> driver.find(RootActivity.class) != null
                    && driver.find(RootActivity.class).findViewById(R.id.registration_status) != null, 30000));
            RootActivity root = driver.find(RootActivity.class);
            driver.await(() -> SIPProvider.registered, 10000);
            driver.await(() -> false, 500);

            View screen = root.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, screen.getWidth(), screen.getHeight());
            List<String> texts = new ArrayList<>();
            AppDriver.collectTexts(screen, texts);
            System.out.println("Screen (" + root.getClass().getSimpleName() + ", tab "
                    + ((TabHost) root.findViewById(android.R.id.tabhost)).getCurrentTab() + "):");
            for (String text : texts) {
                System.out.println("  " + text);
            }

            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            driver.shutDown();
            server.close();
        }
    }
}
