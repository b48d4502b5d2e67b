/*
 * Indexes a view hierarchy by id once, at construction, so later lookups are a SparseArray read
 * instead of a tree search. Typed getters cast the stored view to the requested class.
 */
package eu.braralix.simplytaxi.x_base;

import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;

import eu.braralix.simplytaxi.customviews.GifMovieView;

/**
 * This class equips each activity with a <b>ViewHolder</b> design pattern implementation
 * that allows the programmer to retrieve a view from an activity more easily.
 *
 */
public class ViewHolder {

	/**
	 * Snapshot of the tree at construction; views added later are not found, and an unknown id
	 * returns null.
	 */
	private SparseArray<View> views = new SparseArray<View>();

	public ViewHolder(View parent) {
		
		linkViews(parent);
	}

    private void linkViews(View view) {
        // Views without an id are skipped, but their children are still visited.
        if (view.getId() != View.NO_ID) {
            // On a duplicate id the later view in depth-first order replaces the earlier one.
            views.append(view.getId(), view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                // Depth-first, parent before children, through every nested ViewGroup.
                linkViews(((ViewGroup)view).getChildAt(i));
            }
        }
    }

	public View get(int id) {
		return views.get(id);
	}
	
	public ViewGroup getViewGroup(int id) {
		// Each typed getter throws ClassCastException if the id belongs to a view of another type,
		// and returns null for an id that is not stored.
		return (ViewGroup) views.get(id);
	}

    public AdapterView<Adapter> getAdapterView(int id) {
        // The cast checks only the view's class at runtime, not the type of its adapter.
        return (AdapterView<Adapter>) views.get(id);
    }

    public ViewPager getViewPager(int id) {
        return (ViewPager) views.get(id);
    }

	public RadioGroup getRadioGroup(int id) {
		return (RadioGroup) views.get(id);
	}
	
	public TextView getTextView(int id) {
		return (TextView) views.get(id);
	}
    
    public EditText getEditText(int id) {
        return (EditText) views.get(id);
    }
	
	public Button getButton(int id) {
		return (Button) views.get(id);
	}

    public CompoundButton getCompoundButton(int id) {
        return (CompoundButton) views.get(id);
    }

    public ProgressBar getProgressBar(int id) {
        return (ProgressBar) views.get(id);
    }

	public ImageView getImageView(int id) {
		return (ImageView) views.get(id);
	}
	
	public NetworkImageView getNetworkImageView(int id) {
		return (NetworkImageView) views.get(id);
	}
	
	public WebView getWebView(int id) {
		return (WebView) views.get(id);
	}
	
	public GifMovieView getLoader(int id) {
		// Same lookup as the other getters, cast to the custom GifMovieView class.
		return (GifMovieView) views.get(id);
	}
	
	public VideoView getVideoView(int id) {
		return (VideoView) views.get(id);
	}
}
