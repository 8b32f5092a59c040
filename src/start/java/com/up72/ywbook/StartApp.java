/*
 * Runs the whole app once under Robolectric the way a device would launch it, and reports what
 * ends up on screen. A BookServer is started first, and its URL is published through
 * Task.BASE_URL_PROPERTY before any activity exists, so every request the app makes goes to it.
 * The media player and the PlayService binding are faked next. Then the manifest's launcher
 * activity is built and the main looper drained. After the page-finished callback is fired by
 * hand, the content view tree is printed and the decor view is drawn into a PNG file.
 */
package com.up72.ywbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.up72.ywbook.service.PlayService;
import com.up72.ywbook.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import stubserver.BookServer;

/**
 * Starts the app as Android would, with Robolectric as the host: the replacement server from
 * stubs/ on loopback, PlayService bound, the launcher activity of the manifest, the start page
 * finished loading. Prints what the screen shows and writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port, so its URL is only known from server.url().
        // Files sent to it land under target/uploads.
        BookServer server = new BookServer(Paths.get("stubs/server/data"), Paths.get("target/uploads"), 0);
        System.setProperty(Task.BASE_URL_PROPERTY, server.url());
        System.out.println("server: " + server.url());

        // the host's audio device and service binding
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 300));
        Application application = RuntimeEnvironment.getApplication();
        PlayService service = Robolectric.setupService(PlayService.class);
        // Registering the service's own binder makes the app's bindService call for PlayService
        // connect to this instance instead of finding no service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PlayService.class), service.onBind(null));

        // The launcher class is looked up from the package manager rather than named here, so the
        // run follows whatever activity the manifest marks as the launcher.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // setup() takes the activity through create, start and resume; idling afterwards runs the
        // work those steps posted.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        System.out.println("launcher: " + launcher.getName());
        System.out.println("start page: " + web.getLastLoadedUrl() + " " + web.getLastAdditionalHttpHeaders());
        // the web engine finishes the page
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        print(activity.findViewById(android.R.id.content), "");
        // The bitmap takes the decor's laid-out size, which follows the screen qualifiers in
        // @Config.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        server.stop();
    }

    /**
     * Walks the view tree depth first and prints one line per view: its simple class name, its
     * resource entry name when it has an id, and its visibility. Each level of children is
     * indented two spaces further, and INVISIBLE is printed as hidden.
     */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String shown = view.getVisibility() == View.VISIBLE ? "shown" : view.getVisibility() == View.GONE ? "gone" : "hidden";
        System.out.println(indent + view.getClass().getSimpleName() + id + ": " + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
