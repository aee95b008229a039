/*
 * Base activity that turns the dashboard's options menu resource into a three-column grid of text
 * cells. onCreate inflates the menu into a PopupMenu that is never shown, only to get a Menu
 * object, and hands that menu to the adapter. Each bound cell shows one item's title and, on tap,
 * passes that item to MenuActionHandler, so the grid and the options menu run the same sections.
 * Subclasses can read the tab activity names from resources.
 */
package com.ixbeto.faresabadquranmp3full;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * The base of the app's screens: an action bar activity that shows the screen's items, the app's
 * sections as the dashboard menu lists them, in a grid. A tap on an item runs its section through
 * {@link MenuActionHandler}, as the options menu does.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		RecyclerView recyclerView = findViewById(R.id.recycler);
		// PopupMenu needs an anchor view, so the recycler serves as one; the popup is used only to
		// inflate a Menu.
		PopupMenu sections = new PopupMenu(this, recyclerView);
		sections.inflate(R.menu.dashboard_options_menu);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 3));
		recyclerView.setAdapter(new SectionAdapter(sections.getMenu()));
	}

	/**
	 * The names of the app's tab activities, relative to the package.
	 */
	protected String[] getTabActivityNames() {
		return getResources().getStringArray(R.array.tab_activity_names);
	}

	private final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final Menu sections;

		SectionAdapter(Menu sections) {
			this.sections = sections;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(parent.getContext());
			// Converts 24 dp to pixels: at density 2.0 this gives 48 pixels of padding on each
			// side.
			int padding = (int) (24 * getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, padding);
			view.setGravity(Gravity.CENTER);
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final MenuItem section = sections.getItem(position);
			((TextView) holder.itemView).setText(section.getTitle());
			// The item is captured at bind time, and each rebind replaces the listener, so a
			// recycled cell always runs its current item.
			holder.itemView.setOnClickListener(view -> MenuActionHandler.handleOptionsItem(AndromoRecyclerActivity.this, section));
		}

		@Override
		public int getItemCount() {
			return sections.size();
		}
	}
}
