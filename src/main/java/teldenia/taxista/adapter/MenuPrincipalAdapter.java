/*
 * Feeds a grid of main-menu cells from a list of items. Each cell gets the item's image, its code
 * as the button's tag, its name and a pending-count badge. Unlike the array adapters here, the
 * inflater comes from the system service, so any Context works. getCount and getItemId read the
 * same list, so positions must stay within its size.
 */
package teldenia.taxista.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import teldenia.taxista.R;
import teldenia.taxista.util.MenuPrincipalItem;

public class MenuPrincipalAdapter extends BaseAdapter {
	private static final String TAG = "MenuPrincipalAdapter";
	/**
	 * Used only to get the inflater.
	 */
	private Context context;
	/**
	 * Kept by reference; a change to the list shows on the next getView once the grid redraws.
	 */
	private List<MenuPrincipalItem> l_items;

	public MenuPrincipalAdapter(Context context, List<MenuPrincipalItem> l_items) {
		this.context = context;
		this.l_items = l_items;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View gridView;

		// A view is inflated only the first time; a recycled convertView is bound again to this
		// position's item.
		if (convertView == null) {

			// Inflated with a null parent, so the root layout's params from the XML are not
			// applied.
			gridView = inflater.inflate(R.layout.menu_principal_item, null);
		} else {
			gridView = convertView;
		}
		// The button's tag holds the item code as an Integer, so a click handler can tell which
		// item was pressed from the view alone.
		Log.i(TAG, "a pintar: " + l_items.get(position).getNombre());
		
		((ImageButton) gridView.findViewById(R.id.item_img))
				.setImageResource(l_items.get(position).getResource_id());
		
		((ImageButton) gridView.findViewById(R.id.item_img))
				.setTag( Integer.valueOf( l_items.get(position).getCodigo() ) );

		((TextView) gridView.findViewById(R.id.nombre_txt)).setText(l_items
				.get(position).getNombre());

		// The badge is shown only for a positive count; null or zero hides it.
		if (l_items.get(position).getNumeo_pendientes() != null
				&& l_items.get(position).getNumeo_pendientes() > 0) {
			// Setting the badge to VISIBLE matters on a recycled cell that an earlier zero count
			// hid.
			Log.i(TAG, "Poniendo numero de pendientes: " + l_items.get(position).getNumeo_pendientes());
			((TextView) gridView.findViewById(R.id.nu_pendiente_txt))
					.setVisibility(View.VISIBLE);
			((TextView) gridView.findViewById(R.id.nu_pendiente_txt))
					.setText("" + l_items.get(position).getNumeo_pendientes()
							+ "");
		} else {
			((TextView) gridView.findViewById(R.id.nu_pendiente_txt))
					.setVisibility(View.GONE);
		}

		return gridView;
	}

	/**
	 * The grid shows one cell for each list entry.
	 */
	public int getCount() {
		return l_items.size();
	}

	public Object getItem(int position) {
		return null;
	}

	/**
	 * The int code is widened to long, so getItemId and the button tag carry the same value.
	 */
	public long getItemId(int position) {
		return l_items.get(position).getCodigo();
	}

}
