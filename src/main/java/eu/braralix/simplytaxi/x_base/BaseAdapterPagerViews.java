/*
 * Pager adapter that shows one inflated layout per data item and recycles page views. destroyItem
 * detaches a page and puts it in a pool, and instantiateItem takes from that pool before inflating
 * a new view. Each page view carries its ViewHolder as a tag, and setData and then setActions bind
 * the item at that position.
 */
package eu.braralix.simplytaxi.x_base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class BaseAdapterPagerViews<T> extends PagerAdapter {

    private LayoutInflater layoutInflater;

    private int layoutResId;

    protected Context context;

    private ArrayList<View> convertableViews;

    private ArrayList<T> pageViewsDataSet;

    /*
     * CTR
     */
    public BaseAdapterPagerViews(Context context, int layoutResId, ArrayList<T> dataset) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.convertableViews = new ArrayList<>();

        this.layoutResId = layoutResId;
        this.pageViewsDataSet = dataset;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView;

        // reuse a destroyed page view when one is available
        if (convertableViews.isEmpty()) {

            convertView = layoutInflater.inflate(layoutResId, null);

            ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

        }
        else {
            // Pooled views were inflated here before, so they already hold a ViewHolder tag; the
            // hooks must overwrite everything the earlier page set.
            convertView = convertableViews.remove(0);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        setData(viewHolder, pageViewsDataSet.get(position), position);

        setActions(viewHolder, pageViewsDataSet.get(position), position);

        container.addView(convertView);

        return convertView;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The removed view is kept for reuse, so the pool grows to at most the number of pages
        // that were ever detached at once.
        convertableViews.add(view);
    }

    @Override
    public int getCount() {
        return pageViewsDataSet.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity is enough.
        return (view == object);
    }

    /*
     * Overidables
     */
    protected void setData(ViewHolder viewHolder, T item, int position) {

    }

    protected void setActions(ViewHolder viewHolder, T item, int position) {

    }
}
