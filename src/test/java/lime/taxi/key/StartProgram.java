/*
 * Runs the app once from its launcher under Robolectric, with native graphics on a 360 by 640 dp
 * xhdpi screen, and reports where it lands. AppRunner's constructor starts the server, launch
 * opens every activity started on the way, screenshot draws the front window, and stop in finally
 * closes the activities and the server even when a step throws.
 */
package lime.taxi.key;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import lime.taxi.key.lib.ngui.AppRunner;

/**
 * Starts the program here (Robolectric is its host): the stand-in taxi server, then the launcher
 * frmRedirect in ClientApplication; prints the screen reached and writes its picture to
 * target/screens/start.png. Run: {@code mvn -B -q test -Dtest=StartProgram} (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        AppRunner app = new AppRunner();
        try {
            System.out.println("[start] stand-in server at " + app.server.getBaseUrl());
            app.launch();
            File png = app.screenshot(new File("target/screens/start.png"));
            System.out.println("[start] screen reached: " + app.front().getClass().getName());
            System.out.println("[start] screenshot: " + png.getAbsolutePath());
        } finally {
            app.stop();
        }
    }
}
