/*
 * List adapter for the call dialog. Each row shows a CallItem's text and icon, while its number is
 * left for the dialog's click handler to read.
 */
package cz.cydevex.radiojihlava;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CallDialogListAdapter extends ArrayAdapter<CallDialogListAdapter.CallItem> {

	public CallDialogListAdapter(Context context, int resource,
			int textViewResourceId, CallItem[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter inflates or reuses the row layout given to the constructor. Both ids below
		// must exist in that layout, or findViewById returns null.
		View v = super.getView(position, convertView, parent);

		TextView tv = (TextView) v.findViewById(R.id.callDialogRowText);
		tv.setText(getItem(position).text);

		ImageView iv = (ImageView) v.findViewById(R.id.callDialogRowImage);
		iv.setImageResource(getItem(position).imageResource);

		return v;
	}

	public static class CallItem {
		public String text;
		public int imageResource;
		public String number;

		public CallItem(String text, int imageResource, String number) {
			this.text = text;
			this.imageResource = imageResource;
			this.number = number;
		}
	}
}
