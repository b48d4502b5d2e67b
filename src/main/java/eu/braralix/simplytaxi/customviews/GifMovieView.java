/*
 * Draws the loader GIF frame by frame. The constructor decodes it once. Each onDraw picks the
 * frame from the time since the first draw, stretches it to fill the view, and asks for another
 * draw while the view is visible.
 */
package eu.braralix.simplytaxi.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import eu.braralix.simplytaxi.R;

/**
 * Plays the loader GIF (res/raw/loader.gif) in a loop while it is shown.
 */
public class GifMovieView extends View {

    private Movie movie;
    private long movieStart;

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        movie = Movie.decodeStream(getResources().openRawResource(R.raw.loader));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Zero means the animation has not started yet, so the first draw starts the clock.
        if (movieStart == 0) {
            movieStart = now;
        }
        // A GIF can report a duration of 0. Using 1000 ms then keeps the modulo below from
        // dividing by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        // For example, 2500 ms elapsed in a 1000 ms loop shows the frame at 500 ms.
        movie.setTime((int) ((now - movieStart) % duration));
        // Width and height are scaled separately, so the GIF's aspect ratio is not kept.
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        // Asking to redraw from onDraw is what keeps the animation going. While the view is not
        // visible, the loop pauses until the next draw.
        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }
}
