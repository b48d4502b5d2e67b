/*
 * Robolectric tests of the x_base view helpers, each given a layout and items or arguments and
 * completed by hooks that a small subclass overrides. Adapter and pager rows are inflated once,
 * bound through a ViewHolder and filled again when reused. The popup is placed relative to an
 * anchor by a pair of alignments and reports its result to a listener when dismissed. The activity
 * test records the order in which BaseActivity calls its hooks during setup.
 */
package eu.braralix.simplytaxi.x_base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.braralix.simplytaxi.R;

/** The view classes: adapters, pagers, popup and activity, with the app's map_pin and info_window layouts. */
@RunWith(RobolectricTestRunner.class)
public class BaseUiTest {

    /**
     * A new mutable list on each call, so no two adapters share one.
     */
    static ArrayList<String> names() {
        return new ArrayList<>(Arrays.asList("Ann", "Bob", "Cid"));
    }

    static String text(View page) {
        // R.id.user is the TextView in map_pin that every setData here fills.
        return ((TextView) page.findViewById(R.id.user)).getText().toString();
    }

    @Test
    public void adapterRowsAreFilledThroughTheirViewHolderAndRecycled() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        BaseAdapter<String> adapter = new BaseAdapter<String>(app, R.layout.map_pin, names()) {
            @Override
            protected void setData(ViewHolder viewHolder, String item, int position) {
                viewHolder.getTextView(R.id.user).setText(position + " " + item);
            }

            @Override
            protected void setActions(ViewHolder viewHolder, String item, int position) {
                actions.add(item);
            }
        };
        ListView list = new ListView(app);
        // A null convertView makes the adapter inflate a row and tag it with its ViewHolder.
        View row = adapter.getView(0, null, list);
        Object holder = row.getTag();
        assertEquals("0 Ann", text(row));
        // Passing the row back makes the adapter reuse it and its tagged holder, filled again for
        // position 2 as "2 Cid".
        assertSame(row, adapter.getView(2, row, list));
        assertSame(holder, row.getTag());
        assertEquals("2 Cid", text(row));
        // setActions runs once per getView, in call order: Ann for row 0 and then Cid for row 2.
        assertEquals(Arrays.asList("Ann", "Cid"), actions);
    }

    @Test
    public void pagerViewsReuseDestroyedPages() {
        Context app = RuntimeEnvironment.getApplication();
        BaseAdapterPagerViews<String> pager = new BaseAdapterPagerViews<String>(app, R.layout.map_pin, names()) {
            @Override
            protected void setData(ViewHolder viewHolder, String item, int position) {
                viewHolder.getTextView(R.id.user).setText(item);
            }
        };
        FrameLayout container = new FrameLayout(app);
        View first = (View) pager.instantiateItem(container, 0);
        View second = (View) pager.instantiateItem(container, 1);
        assertEquals("Ann Bob", text(first) + " " + text(second));
        // The destroyed page is removed from the container but kept. instantiateItem for position
        // 2 gets that same view back, filled with Cid, so the container again holds two children.
        pager.destroyItem(container, 0, first);
        assertSame(first, pager.instantiateItem(container, 2));
        assertEquals("Cid", text(first));
        assertEquals(2, container.getChildCount());
    }

    /**
     * Items go into fragment arguments as Serializable, which BaseSerializable supplies.
     */
    public static class Driver extends BaseSerializable {
        final String name;

        Driver(String name) {
            this.name = name;
        }
    }

    public static class DriverPage extends BaseFragment {
        @Override
        public CharSequence getTitle() {
            // The item is read under the key Driver.class.getCanonicalName(); the "Bob" title
            // check shows the adapter stores each item under it.
            return ((Driver) getArguments().getSerializable(Driver.class.getCanonicalName())).name;
        }
    }

    @Test
    public void pagerFragmentsAreOnePerItemWithItsTitle() {
        // A set-up FragmentActivity provides a real support FragmentManager for the pager.
        FragmentManager manager = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        BaseAdapterPagerFragments perItem = new BaseAdapterPagerFragments(manager, DriverPage.class,
                new ArrayList<>(Arrays.asList(new Driver("Ann"), new Driver("Bob"))));
        assertTrue(perItem.getItem(1) instanceof DriverPage);
        assertEquals("Bob", perItem.getPageTitle(1));
    }

    static class Popup extends BasePopup {
        Popup(View anchor, HorizontalAlignment horizontal, VerticalAlignment vertical, OnResultListener listener) {
            // The popup's arguments are an Intent, read back in setData through getArguments.
            super(anchor, horizontal, vertical, new Intent().putExtra("title", "Ann"), listener);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.info_window;
        }

        @Override
        protected void setData() {
            views.getTextView(R.id.info_title).setText(getArguments().getStringExtra("title"));
        }

        @Override
        protected void setActions() {
            views.get(R.id.info_photo).setOnClickListener(v -> {
                // The result is set before dismiss because the listener is told the code and data
                // on dismiss.
                setResult(Activity.RESULT_OK, new Intent().putExtra("picked", "photo"));
                dismiss();
            });
        }
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp") // room for the 72x246 popup above and below its anchor
    public void popupShowsAtItsAlignmentAndReportsItsResultOnDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(150, 50);
        // The anchor is 150 by 50 at left 80 and top 300, leaving room for the popup on every
        // side.
        params.setMargins(80, 300, 0, 0);
        root.addView(anchor, params);
        activity.setContentView(root);
        // Running the looper lets layout happen, so getLocationInWindow returns the anchor's
        // placed position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        View probe = LayoutInflater.from(activity).inflate(R.layout.info_window, root, false);
        // Measuring with 0 specs (UNSPECIFIED) gives the popup's natural size w and h, used for
        // the expected offsets.
        probe.measure(0, 0);
        int w = probe.getMeasuredWidth(), h = probe.getMeasuredHeight();

        // The two enums are paired by index, so each pair's order must match the rows of expected.
        BasePopup.HorizontalAlignment[] horizontal = BasePopup.HorizontalAlignment.values();
        BasePopup.VerticalAlignment[] vertical = BasePopup.VerticalAlignment.values();
        // AlignLeft/AlignTop, AlignRight/AlignBottom, Center/Center, ToLeftOf/Above, ToRightOf/Below
        int[][] expected = {{0, 0}, {150 - w, 50 - h}, {(150 - w) / 2, (50 - h) / 2}, {-w, -h}, {150, 50}};
        List<String> results = new ArrayList<>();
        for (int i = 0; i < expected.length; i++) {
            Popup popup = new Popup(anchor, horizontal[i], vertical[i],
                    (code, data) -> results.add(code + " " + (data == null ? null : data.getStringExtra("picked"))));
            popup.show();
            // The popup's position is read from the window layout params of its content's root
            // view.
            WindowManager.LayoutParams window = (WindowManager.LayoutParams) popup.popupWindow.getContentView().getRootView().getLayoutParams();
            assertArrayEquals(horizontal[i] + "/" + vertical[i], new int[]{at[0] + expected[i][0], at[1] + expected[i][1]},
                    new int[]{window.x, window.y});
            assertEquals("Ann", ((TextView) popup.popupWindow.getContentView().findViewById(R.id.info_title)).getText().toString());
            if (i == 0) {
                popup.popupWindow.getContentView().findViewById(R.id.info_photo).performClick();
            } else {
                popup.dismiss();
            }
        }
        // RESULT_OK is -1 and carries "picked". A plain dismiss reports 0 with null data.
        assertEquals(Arrays.asList("-1 photo", "0 null", "0 null", "0 null", "0 null"), results);
    }

    public static class Screen extends BaseActivity {
        final List<String> hooks = new ArrayList<>();

        @Override
        protected int getLayoutResId() {
            // No layout here; init sets the content itself.
            return -1;
        }

        @Override
        protected void linkUI() {
            // Keeping super.linkUI keeps the base class's own view linking.
            super.linkUI();
            hooks.add("linkUI");
        }

        @Override
        protected void init() {
            hooks.add("init");
            TextView title = new TextView(this);
            title.setId(android.R.id.text1);
            // This content view replaces the window content. The second linkUI after init is what
            // lets setData find text1 through views.
            setContentView(title);
        }

        @Override
        protected void setData() {
            hooks.add("setData");
            views.getTextView(android.R.id.text1).setText("ready");
        }

        @Override
        protected void setActions() {
            hooks.add("setActions");
        }
    }

    @Test
    public void activityRunsItsHooksInOrderWithViewsLinked() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // linkUI runs both before and after init, and then setData and setActions follow in that
        // order.
        assertEquals(Arrays.asList("linkUI", "init", "linkUI", "setData", "setActions"), screen.hooks);
        assertEquals("ready", ((TextView) screen.findViewById(android.R.id.text1)).getText().toString());
        // BaseActivity keeps the screen on by setting FLAG_KEEP_SCREEN_ON on its window.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
