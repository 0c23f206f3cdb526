/*
 * Shows contacts in a list with text filtering, alphabetic fast-scroll sections and lazily loaded
 * round thumbnails. initialList keeps the full item set, and each filter pass rebuilds the visible
 * items from it; additions or removals that must survive filtering therefore go through the
 * *Initial methods. getView draws either a separator row or a contact row. It takes a photo from
 * an LRU cache keyed by phone number, and on a miss it queues the number on a ThumbnailLoader,
 * whose main-thread handler fills the cache and redraws the list. updateIndex has to be called
 * again after the items change, or the sections and positions go stale.
 */
package de.galdeto.boxtogo.integration;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.phonebook.Phonebook;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.ThumbnailLoader;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ContactAdapter extends ArrayAdapter<Contact> implements Filterable, SectionIndexer {
	/**
	 * Type value that marks a separator row: it gets the separator layout, is kept by every filter
	 * pass and is indexed under the heart section.
	 */
	public static final String TYPE_SEPARATOR = "#SEP#";
	/**
	 * Placed between the number type and the number; getView starts the second-line highlight
	 * search at this divider.
	 */
	private final String DEVIDER_TYPE_PHONENUMBER  = ": ";
	private final int boxId;
	private final Context context;
	/**
	 * Copy of the items at construction, used as the filter's source and restored when the
	 * constraint is empty.
	 */
	private final List<Contact> initialList;
	private final LruCache<String, Bitmap> thumbnailCache;
	private final ThumbnailLoader thumbnailLoader;
	private final LayoutInflater layoutInflater;
	private final int resource;
	/**
	 * Last constraint passed to performFiltering; getView uses it via markConstraint to colour the
	 * match.
	 */
	private CharSequence constraint;
	private boolean scrolling = false;
	private final List<OnRemoveListener> onRemoveListener = new ArrayList<OnRemoveListener>();
	/**
	 * Maps each section string to the first adapter position in that section; rebuilt by
	 * updateIndex.
	 */
	private HashMap<String, Integer> alphaIndex;
	private String[] sections = Tools.arrayPrepend(ToolbarCursorAdapter.ALPHABETIC_SECTIONS_ARRAY, "\u2661");
	private boolean showDeleteButtons = true;

	public ContactAdapter(Context context, int boxId, int resource, ContactList objects) {
		super(context, resource, objects);
		this.context = context;
		this.boxId = boxId;
		this.resource = resource;
		this.initialList = new ArrayList<Contact>(objects.size());
		this.initialList.addAll(objects);
		this.layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Thumbnail-Cache
		this.thumbnailCache = new LruCache<String, Bitmap>(100);
		// The loader sends a bundle with "phonenumber" and "bitmap"; storing the bitmap and
		// calling notifyDataSetChanged makes getView find it in the cache on the next draw.
		this.thumbnailLoader = new ThumbnailLoader(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				String phonenumber = b.getString("phonenumber");
				Bitmap bitmap = b.getParcelable("bitmap");
				if ((bitmap != null) && (Tools.isNotEmpty(phonenumber))) {
					thumbnailCache.put(phonenumber, bitmap);
					notifyDataSetChanged();
				}
			}
		});
		// The loader reads the scrolling flag through this lambda, so setScrolling takes effect
		// without further calls.
		thumbnailLoader.setOnScrollListener(() -> scrolling);
		thumbnailLoader.start();
		updateIndex();
	}

	public void addOnRemoveListener(OnRemoveListener onRemoveListener) {
		this.onRemoveListener.add(onRemoveListener);
	}

	public void removeRemoveListener(OnRemoveListener onRemoveListener) {
		this.onRemoveListener.remove(onRemoveListener);
	}

	public void setShowDeleteButtons(boolean showDeleteButtons) {
		this.showDeleteButtons = showDeleteButtons;
	}

	/**
	 * Deleteable entries and separators go to the heart section. Otherwise the name's first letter
	 * is upper-cased in the US locale and umlauts are folded, so "Ärger" gives "A". Letters not in
	 * ALPHABETIC_SECTIONS_ARRAY, and empty names, give "#".
	 */
	private String getFirstLetter(Contact item) {
		String section = "#";
		if (item.isDeleteable()) section = "\u2661";
		else if (TYPE_SEPARATOR.equals(item.getType())) section = "\u2661";
		else {
			String name = item.getName();
			if (Tools.isNotEmpty(name)) {
				String letter = name.substring(0, 1).toUpperCase(Locale.US);
				if ("Ä".equals(letter)) letter = "A";
				else if ("Ö".equals(letter)) letter = "O";
				else if ("Ü".equals(letter)) letter = "U";
				else if ("ß".equals(letter)) letter = "S";
				if (Tools.indexOf(letter, ToolbarCursorAdapter.ALPHABETIC_SECTIONS_ARRAY) >= 0) section = letter;
			}
		}
		return section;
	}

	public void updateIndex() {
		// Index aufbauen
		alphaIndex = new HashMap<String, Integer>();
		for (int i = 0; i < getCount(); i++) {
			Contact item = getItem(i);
			if (item != null) {
				String section = getFirstLetter(item);
				// Only the first position of each section is kept, so the index points to where
				// that section starts.
				if (!alphaIndex.containsKey(section)) alphaIndex.put(section, i);
			}
		}
		// alphaIndex keySet -> sections, "#" und DEVIDER nach vorne
		sections = alphaIndex.keySet().toArray(new String[0]);
		// "#" und DEVIDER entfernen
		sections = Tools.arrayRemove(sections, "#");
		sections = Tools.arrayRemove(sections, "\u2661");
		Arrays.sort(sections);
		// Nach vorne schieben
		sections = Tools.arrayPrepend(sections, "#");
		sections = Tools.arrayPrepend(sections, "\u2661");
		Log.d("ContactAdapter.updateIndex: sections = " + Tools.arrayToString(sections));
		Log.d("ContactAdapter.updateIndex: alphaIndex = " + alphaIndex);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Linear search for the item's section among the sections; a null item or an unmatched
		// section gives 0, the heart section.
		for (int i = 0; i < sections.length; i++) {
			Contact item = getItem(position);
			if ((item != null) && (sections[i].equals(getFirstLetter(item)))) return i;
		}
		return 0;
	}

	@Override
	public int getPositionForSection(int section) {
        // section must be a valid index into sections. A section with no entry in alphaIndex, such
        // as "#" when no name falls under it, jumps to position 0.
        String letter = sections[section];
        Integer index = alphaIndex.get(letter);
        return (index != null) ? index : 0;
    }

	/**
	 * Returns null when the list is empty or holds only separators.
	 */
	public Contact getFirstNonDevider() {
		for (int i = 0; i < getCount(); i++) {
			String type = getItem(i).getType();
			if (Tools.isNotEmpty(type) && (type.equals(TYPE_SEPARATOR))) {
				// Überspringen
			} else return getItem(i);
		}
		return null;
	}

	/**
	 * Case-insensitive search from position; only the first match is coloured opaque red, over the
	 * constraint's length.
	 */
	private void markConstraint(TextView textView, int position) {
		String text = textView.getText().toString();
		if ((constraint != null) && (text.length() > 0)) {
			int index = text.toLowerCase(Locale.ENGLISH).indexOf(constraint.toString().toLowerCase(Locale.ENGLISH), position);
			if (index >= 0) {
				Spannable WordtoSpan = new SpannableString(text);
				WordtoSpan.setSpan(new ForegroundColorSpan(0xFFFF0000), index, index + constraint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(WordtoSpan);
			}
		}
	}

	private final Filter filter = new Filter() {
		@Override
		public String convertResultToString(Object resultValue) {
			return ((Contact) (resultValue)).getName();
		}

		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
			clear();
			if ((results != null) && (results.count > 0)) addAll((ArrayList<Contact>) results.values);
				// Zurücksetzen, wenn der Filter aktiviert, aber leer ist
			else if ((constraint == null) || (constraint.length() == 0)) addAll(initialList);
			notifyDataSetChanged();
		}

		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
			Log.d("ContactAdapter.publishResults: constraint = " + constraint);
			ContactAdapter.this.constraint = constraint;
			Filter.FilterResults results = new Filter.FilterResults();
			if (constraint != null) {
				ArrayList<Contact> contactList = new ArrayList<Contact>();
				int counter = 0;
				for (Contact item : initialList) {
					boolean title = (item.getType() != null) && (item.getType().equals(TYPE_SEPARATOR));
					if (title) counter++;
					String str = (Tools.unNull(item.getName()) + Tools.unNull(item.getPhonenumber())).toLowerCase(Locale.ENGLISH);
					if ((str.contains(constraint.toString().toLowerCase(Locale.ENGLISH))) || (title)) contactList.add(item);
				}
				if (contactList.size() > counter) {
					results.values = contactList;
					results.count = contactList.size();
				}
			}
			return results;
		}
	};

	/**
	 * These three methods update both the visible list and initialList, so the change survives the
	 * next filter pass.
	 */
	public void addInitial(Contact contact) {
		add(contact);
		initialList.add(contact);
	}

	public void removeInitial(Contact contact) {
		remove(contact);
		initialList.remove(contact);
	}

	public void addAllInitial(Collection<? extends Contact> collection) {
		addAll(collection);
		initialList.addAll(collection);
	}

	private void updateNames(String phonenumber, String name) {}

	/**
	 * Covers only the visible items, so under an active filter only the matches are written.
	 */
	public String toXml() {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < getCount(); i++) stringBuilder.append(getItem(i).toXml());
		return stringBuilder.toString();
	}

	/**
	 * Both numbers are extended with the box's country and area code from the settings, then
	 * reduced to digits and '+', so "030 123" and "030-123" compare equal.
	 */
	public boolean containsPhonenumber(Context context, int boxId, String phonenumber) {
		if (Tools.isNotEmpty(phonenumber)) {
			String cc = Settings.getPreference(context, boxId, "countrycode", "");
			String ac = Settings.getPreference(context, boxId, "areacode", "");
			for (int i = 0; i < getCount(); i++) {
				String number1 = CallsListEntry.getExtendedPhonenumber(getItem(i).getPhonenumber(), cc, ac);
				String number2 = CallsListEntry.getExtendedPhonenumber(phonenumber, cc, ac);
				if ((Tools.isNotEmpty(number1)) && (Tools.isNotEmpty(number2)) && (number1.replaceAll("[^0-9+]", "").equals(number2.replaceAll("[^0-9+]", "")))) return true;
			}
		}
		return false;
	}

	/**
	 * Exact string match with no normalisation; a null argument never matches.
	 */
	public boolean containsPhonenumber(String phonenumber) {
		for (int i = 0; i < getCount(); i++) if ((getItem(i).getPhonenumber() != null) && getItem(i).getPhonenumber().equals(phonenumber)) return true;
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Contact item = getItem(position);
		String name = item.getName();
		String phonenumber = item.getPhonenumber();
		String type = item.getType();
		int imageId = item.getImageId();
		boolean isDeleteable = item.isDeleteable();
		boolean separator = (type != null) && (type.equals(TYPE_SEPARATOR));

		int viewId = (convertView != null) ? convertView.getId() : 0;
		int theId = separator ? R.id.contactDialogSeparator : R.id.contactDialogEntry;
		// A recycled view is reused only when its id matches the row kind needed, otherwise a new
		// one is inflated; this keeps separator and contact layouts from being mixed.
		View rowView = (convertView != null) && (viewId == theId) ? convertView : layoutInflater.inflate(separator ? R.layout.contact_dialog_separator : resource, null);

		if (separator) {
			TextView textViewSeparator = (TextView) rowView.findViewById(R.id.textViewSeparator);
			textViewSeparator.setText(name);
		} else {
			ImageView imageViewPhoto = (ImageView) rowView.findViewById(R.id.imageViewPhoto);

			int thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.callslistPhotoSize);
			// Letter size is 70% of the photo size, for example 48 px gives 3360 / 100 = 33 px.
			int thumbnailTextSize = thumbnailSize * 70 / 100;
			int iconColor = ContextCompat.getColor(context, Settings.isThemeLight(context) ? R.color.ActionBarMenuIconLight : R.color.ActionBarMenuIcon);

			Bitmap bitmap = ((thumbnailCache != null) & Tools.isNotEmpty(phonenumber)) ? thumbnailCache.get(phonenumber) : null;
			if (bitmap != null) Tools.drawBitmapRounded(imageViewPhoto, bitmap);
			else {
				String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
				String areaCode = Settings.getPreference(context, boxId, "areacode", "");
				// On a cache miss the number is queued each time the row is drawn, and a
				// placeholder is shown until the handler delivers the bitmap.
				thumbnailLoader.addToQueue(boxId, phonenumber, countryCode, areaCode, 0, false);

				// Letzte Chance: Man versucht den Namen als Text in ein generiertes Bild zu stecken
				if (Tools.isNotEmpty(name)) {
					String letter = name.substring(0, 1);
					Tools.drawLetterRounded(imageViewPhoto, letter, thumbnailSize, thumbnailTextSize, iconColor);
				} else if (imageId > 0) {
					imageViewPhoto.setImageResource(imageId);
				} else {
					imageViewPhoto.setImageResource(Settings.drawableResId(context, R.drawable.ic_empty_contact));
				}
			}

			TextView textViewName = (TextView) rowView.findViewById(R.id.textViewName);
			TextView textViewPhonenumber = (TextView) rowView.findViewById(R.id.textViewPhonenumber);

			textViewPhonenumber.setVisibility(View.VISIBLE);
			// The name is shown only when it differs from the number; otherwise the number takes
			// the first line and the second line is hidden.
			if (Tools.isNotEmpty(name) && (!name.equals(phonenumber))) {
				textViewName.setText(name);
				if (Tools.isNotEmpty(phonenumber)) {
					// Phonenumber
					textViewPhonenumber.setText(phonenumber);
					if (Tools.isNotEmpty(type)) {
						String numberType = Phonebook.replaceNumberType(context, type);
						// Shows the label from replaceNumberType when it returns one, otherwise
						// the raw type, followed by the divider and the number.
						textViewPhonenumber.setText((Tools.isNotEmpty(numberType) ? numberType : type) + DEVIDER_TYPE_PHONENUMBER + phonenumber);
					} else textViewPhonenumber.setText(phonenumber);
				} else textViewPhonenumber.setVisibility(View.GONE);
			} else {
				textViewName.setText(phonenumber);
				textViewPhonenumber.setText(null);
				textViewPhonenumber.setVisibility(View.GONE);
			}
			markConstraint(textViewName, 0);
			// Starting the search at the divider keeps matches inside the type label from being
			// marked; without a divider indexOf gives -1, clamped to 0.
			if (textViewPhonenumber.getVisibility() == View.VISIBLE) markConstraint(textViewPhonenumber, Math.max(textViewPhonenumber.getText().toString().indexOf(DEVIDER_TYPE_PHONENUMBER), 0));

			ImageButton imageButtonDelete = (ImageButton) rowView.findViewById(R.id.imageButtonDelete);
			if (showDeleteButtons) {
				imageButtonDelete.setVisibility(View.VISIBLE);
				imageButtonDelete.setImageResource(Settings.dialogDrawableResId(context, R.drawable.ic_action_discard));
				// Even when delete buttons are enabled, only deleteable entries show one.
				imageButtonDelete.setVisibility(!isDeleteable ? View.GONE : View.VISIBLE);
				imageButtonDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.d("ContactAdapter.imageButtonDelete.onClick: position = " + position);
						// Each listener receives the position captured when the row was bound; its
						// return value is ignored here.
						for (OnRemoveListener l : onRemoveListener) l.onRemove(position);
					}
				});
			} else imageButtonDelete.setVisibility(View.GONE);
		}
		return rowView;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	public boolean isScrolling() {
		return scrolling;
	}

	public void setScrolling(boolean scrolling) {
		// Read by the thumbnail loader through the lambda set in the constructor.
		this.scrolling = scrolling;
	}

	public interface OnRemoveListener { boolean onRemove(int position); }
}
