package br.com.renvetro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way Android does (launcher intent, or a VIEW intent for -Dtbx.link), lets
 * the start-up work settle, prints the screen's text and saves target/tbx-screen.png.
 * Run: mvn test -Dtest=TbxAppLauncher [-Dtbx.link='renvetro://enroll?api=...&token=...']
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp-xhdpi")
public class TbxAppLauncher {

    @Test
    public void launch() throws Exception {
        String link = System.getProperty("tbx.link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClassName(TestSupport.app(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==\n" + TestSupport.screenText(dialog.getWindow().getDecorView()));
            System.out.println("(launcher confirms: Aplicar Vinculo)");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        View root = activity.getWindow().getDecorView();
        TestSupport.settle(activity);
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        System.out.println("== screen ==\n" + TestSupport.screenText(root));

        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/tbx-screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/tbx-screen.png");
    }
}
