/*
 * List adapter that inflates one layout per row, keeps a ViewHolder on each row view, and hands
 * each item to the subclass hooks setData and then setActions. Recycled rows reuse their holder,
 * so both hooks must fully reset any state a previous item left in the views.
 */
package eu.braralix.simplytaxi.x_base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public abstract class BaseAdapter<T> extends ArrayAdapter<T> {

	private LayoutInflater layoutInflater;

	private int layoutResId;

	protected Context context;

	/*
	 * CTR
	 */
	public BaseAdapter(Context context, int layoutResId, ArrayList<T> dataset) {
		// Resource 0 is passed because getView is overridden and inflates layoutResId itself, so
		// ArrayAdapter's own row inflation is never used.
		super(context, 0, dataset);

		this.context = context;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId = layoutResId;
	}

	/*
	 * Base Adapter
	 */

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(layoutResId, null);

			ViewHolder viewHolder = new ViewHolder(convertView);
			// The holder is only built for a newly inflated view, and recycled views carry it in
			// their tag.
			convertView.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();

		setData(viewHolder, getItem(position), position);

		setActions(viewHolder, getItem(position), position);

		return convertView;
	}

	/*
	 * Overidables
	 */
	protected abstract void setData(ViewHolder viewHolder, T item, int position);

	protected void setActions(ViewHolder viewHolder, T item, int position) {

	}
}
