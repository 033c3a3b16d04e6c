/*
 * Builds the activity, measures and lays out its decor view at exactly 480×800, and prints the
 * action bar title, each row's two lines, the track title and which of play or pause is visible.
 * It then draws the view into a same-sized ARGB bitmap. Native graphics mode is what makes that
 * drawing produce real pixels.
 */
package com.norvirex.haribon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: mvn -q test -Dtest=StartApp. Prints what the screen shows and writes it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio68335 activity = host.start().get();
        View root = activity.getWindow().getDecorView();
        // Measure and layout must come first, because the ListView has no child rows to print
        // until it has been laid out.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        ListView list = activity.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every row must contain both text1 and text2, or this throws a NullPointerException.
            System.out.println("Row " + i + ": " + ((TextView)row.findViewById(android.R.id.text1)).getText()
                + " | " + ((TextView)row.findViewById(android.R.id.text2)).getText());
        }
        System.out.println("Track title: " + ((TextView)activity.findViewById(R.id.track_title)).getText());
        System.out.println("Play shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE)
            + ", pause shown: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
