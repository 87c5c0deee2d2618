/*
 * A list adapter for rows that mix Event items and Section headers. getView looks at the runtime
 * type of each element and inflates either the event_item or the event_section layout. Event rows
 * show the title, the category rendered as HTML, and an image loaded through ImageLoader, with a
 * default drawable when there is no image.
 */
package pt.jalsavo.jitt.agenda.utils;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pt.jalsavo.jitt.R;
import pt.jalsavo.jitt.agenda.entities.Event;
import pt.jalsavo.jitt.agenda.entities.Section;

public class EventsAdapter extends BaseAdapter {

	private List<?> list;
	public ImageLoader imageLoader;
	private Activity activity;
	/**
	 * This field is static, so each new adapter replaces the inflater that all instances share.
	 */
	private static LayoutInflater inflater = null;

	public EventsAdapter(Activity a, List<?> l) {
		activity = a;
		list = l;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	@Override
	public int getCount() {
		if (list != null)
			return list.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the list element.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		// Matches the two row layouts, event and section.
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused: each call inflates a new row. An element that is neither an
		// Event nor a Section gets convertView back as it is.
		View vi = convertView;
		Object o = list.get(position);
		if (o instanceof Event) {
			ViewHolder holder = new ViewHolder();
			Event event = (Event) o;
			vi = inflater.inflate(R.layout.event_item, null);
			holder.title = (TextView) vi.findViewById(R.id.event_title); // title
			holder.description = (TextView) vi
					.findViewById(R.id.event_description); // description
			holder.image = (ImageView) vi.findViewById(R.id.event_img); // thumb
																		// image

			holder.title.setText(event.getTitle());
			// When the category is null, the description keeps whatever visibility the layout
			// gives it.
			if (event.getCategory() != null) {
				holder.description.setText((Html.fromHtml(event.getCategory())));
				holder.description.setVisibility(View.VISIBLE);
			}
			if (event.getImage() != null)
				imageLoader.DisplayImage(event.getImage(), activity,
						holder.image);

			else
				holder.image.setImageResource(R.drawable.events);

			vi.setTag(holder);
		} else if (o instanceof Section) {
			vi = inflater.inflate(R.layout.event_section, null);
			Section s = (Section) o;
			ViewHolder holder = new ViewHolder();
			// Header rows lose their click and long-click handling, so tapping a section does
			// nothing.
			vi.setOnClickListener(null);
			vi.setOnLongClickListener(null);
			vi.setLongClickable(false);
			holder.title = (TextView) vi.findViewById(R.id.section_title);
			holder.title.setText(s.getTitle());

			vi.setTag(holder);

		}

		return vi;
	}

	static class ViewHolder {
		private TextView title;
		private TextView description;
		private ImageView image;
	}

}
