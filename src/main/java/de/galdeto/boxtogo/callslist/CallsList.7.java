package de.galdeto.boxtogo.callslist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ListPopupWindow;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.ListItemToolbarAnimation;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

    /**
     * selected filter
     */
    private boolean[] filterChoice = new boolean[12];

    /**
     * activity
     */
    private Activity context;

    /**
     * application
     */
    private BoxToGo application;

    /**
     * list view
     */
    private ListView listView;

    /**
     * instance of ActionMode
     */
    private ActionMode actionMode;

    /**
     * instance of ActionMode.Callback
     */
    private CallsListEntryActionMode actionModeCallback;



    private void scrollIntoViewIfNeeded(final long id, final boolean selectAndExpand) {
    	Log.d("CallsList.scrollIntoViewIfNeeded: id = " + id + ", selectAndExpand = " + selectAndExpand);
    	getListView();
        if (getCallsListAdapter() != null) {
            // Delayed by 500 ms so the list has laid out the current data before positions are
            // read. Any failure inside is only logged.
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                    	final int position = getCallsListAdapter().getItemPosition(id);
                    	final int firstVisiblePosition = getListView().getFirstVisiblePosition();
                    	final int lastVisiblePosition = getListView().getLastVisiblePosition();
                    	final boolean needed = position < firstVisiblePosition || position > lastVisiblePosition;
                    	Log.d("CallsList.scrollIntoViewIfNeeded: position = " + position + ", firstVisible = " + firstVisiblePosition + ", lastVisible = " + lastVisiblePosition + ", needed = " + needed);
                    	if (needed) {
                            // Puts the item's top at half the list height, e.g. 400 px for an 800
                            // px list.
                            int y = listView.getHeight() / 2;
                            getListView().setSelectionFromTop(position, y);
                            Log.d("CallsList.scrollIntoViewIfNeeded: id = " + id + ", position = " + position + ", y = " + y);
                    	}
                        // The adapter is checked again because the fragment may have lost it
                        // during the delay.
                        if (getCallsListAdapter() != null && selectAndExpand) {
                            getCallsListAdapter().setSelectedId(id);
                            getCallsListAdapter().setExpanded(true);
                            getCallsListAdapter().notifyDataSetInvalidated();
                        }

                    } catch (Exception e) {
                        Log.w("CallsList.scrollIntoViewIfNeeded", e);
                    }
                }
            }, 500L); /* 0.5 seconds */
        }
    }



    /**
     * Start ActionMode
     *
     * @param entry    CallsListEntry to show
     */
    public void startActionMode(CallsListEntry entry) {
    	Log.d("CallsList.startActionMode: entry = " + entry);
    	// A new action mode is started when none exists or the current callback holds no entry.
    	// Otherwise the existing one is reused and its menu is rebuilt for the new entry.
    	if (actionMode == null || (actionModeCallback != null && actionModeCallback.getEntry() == null)) {
    		// Start the CAB with a new callback
    		actionModeCallback = new CallsListEntryActionMode(entry);
	        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
	        scrollIntoViewIfNeeded(entry, false);
    	} else {
    		// refresh
	    	actionModeCallback.setEntry(entry);
        	actionMode.invalidate();
    	}

    	// Disable floating action button
        setFloatingActionButtonAvailable(false);
    }



	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("CallsList.onListItemClick");
		super.onListItemClick(l, v, position, id);
		// Any item click stops playback that is in progress.
		cancelPlayback();
	}



	private void updateSelected(final int status) {
        // Runs off the main thread. The selected ids are read when the thread runs, not when the
        // method is called.
        new Thread() {
		    @Override
        	public void run() {
            	CallsListDatabase.getInstance().update(context.getContentResolver(), getCallsListAdapter().getSelectedIds(), status);
	            // Widgets
	            WidgetProviderCallslist.updateAll(context);
		    }
        }.start();
    }



    private void refreshName(final int boxId, final List<Long> ids) {
    	Log.d("CallsList.refreshName: int boxId = " + boxId + ", idList = " + ids);

		new Thread() {
			public void run() {
            	// Delete from contacts cache and call lookup service
		    	final List<String> phonenumbers = CallsListDatabase.getInstance().getExtendedPhonenumbers(context.getContentResolver(), boxId, ids);
            	Log.d("CallsList.refreshName: phonenumbers = " + phonenumbers);
            	for (String phonenumber : phonenumbers) {
            		application.removeContactCache(boxId, phonenumber);
            	}
            	// Update the entries
                CallsListDatabase.getInstance().update(context.getContentResolver(), ids, 4);
                // Call lookup service
                int sources = Constants.LOOKUP_SOURCE_PHONEBOOK +
						Constants.LOOKUP_SOURCE_CONTACTS +
						Constants.LOOKUP_SOURCE_REVERSE;
				Intent lookupIntent = new Intent(context, ConnectionService.class);
				lookupIntent.putExtra("action", "lookup");
				lookupIntent.putExtra("boxid", boxId);
				lookupIntent.putExtra("phonenumbers", Tools.stringListToArray(phonenumbers));
		        lookupIntent.putExtra("sources", sources);
		        Main.startService(context, lookupIntent);
		    }
        }.start();
    }



    private void onlineSearch(CallsListEntry entry, View v) {
    	final ListPopupWindow popup = new ListPopupWindow(context);

    	// Get onlineSearchMenuItems
    	SortedMap<String, String> menuItemsMap = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(),
    			entry.getBoxId(), "sendSearchMenuItems", null, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
    	// Set default onlineSearchMenuItems
    	if (menuItemsMap == null) {
    		// The default map with a single search item is written back, so later reads find it.
    		menuItemsMap = new TreeMap<String, String>();
    		menuItemsMap.put(getString(R.string.onlineSearchGoogleTitle), getString(R.string.onlineSearchGoogleAddress));
    		SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), entry.getBoxId(),
    				"sendSearchMenuItems", menuItemsMap, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
    	}

    	// Create items
    	List<String> items = new ArrayList<>(menuItemsMap.keySet());
    	// Add item "Add..."
    	items.add(getString(R.string.add));
		// Set anchor
    	popup.setAnchorView(v);
    	// List is modal
    	popup.setModal(true);
    	// Set list width
    	popup.setWidth(Tools.dpToPixels(context, 200.0F));
    	popup.setAdapter(new onlineSearchAdapter(context, items, entry, popup, v));
    	popup.show();
    }



    /**
     * Choose file and import it
     */
    private void importOnlineSearch() {
        // Any file type may be picked; OPENABLE restricts the choice to content that can be opened
        // as a stream.
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        try {
            activityResultHelper.launch(intent, result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    // The URI of the selected file
                    importOnlineSearch(result.getData().getData());
                }
            });
        } catch (ActivityNotFoundException e) {
            Tools.dialogError(context, "CallsList.importOnlineSearch", R.string.importSettings, R.string.installFileManager);
        } catch (Exception e) {
            Log.w("CallsList.importOnlineSearch", e);
            Tools.dialogInfo(context, R.string.onlineSearchImportTitle, e.getMessage());
        }
    }



    /**
     * Import online search XML from the selected file
     *
     * @param uri  The Uri to import
     */
    private void importOnlineSearch(Uri uri) {
    	Log.d("CallsList.importOnlineSearch: uri = " + uri);
    	if (uri != null) {
	    	try {
	    		InputStream stream = context.getContentResolver().openInputStream(uri);
            	// Read XML
            	String xml = Tools.convertStreamToString(context, stream);
            	Log.d("CallsList.importOnlineSearch: xml = " + xml);
            	// An empty file is reported with the same error as a file without any service
            	// element.
            	if (Tools.isNotEmpty(xml)) {
            		// Get existing items
                	SortedMap<String, String> menuItemsMap = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(),
                			boxId, "sendSearchMenuItems", null, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
                	// Each self-closing service element is one item. DOTALL lets an element span
                	// several lines, and the reluctant group stops at the first "/>".
                	Pattern pattern = Pattern.compile("<service(.*?)/>", Pattern.DOTALL);
                	Matcher matcher = pattern.matcher(xml);
                	int i = 0;
                	String title, address, searchPattern, outputFormat;
                	while (matcher.find()) {
                		String items = matcher.group(1);
    	            	title         = Tools.match(items, "title\\s*=\\s*\"(.*?)\"");
    	            	Log.d("CallsList.importOnlineSearch: title = " + title);
    	            	address       = Tools.match(items, "address\\s*=\\s*\"(.*?)\"");
    	            	Log.d("CallsList.importOnlineSearch: address = " + address);
    	            	searchPattern = Tools.match(items, "searchPattern\\s*=\\s*\"(.*?)\"");
    	            	Log.d("CallsList.importOnlineSearch: searchPattern = " + searchPattern);
    	            	if (Tools.isNotEmpty(searchPattern)) {
	    	            	searchPattern = Tools.unescapeXMLString(searchPattern);
    	            	}
    	            	Log.d("CallsList.importOnlineSearch: searchPattern = " + searchPattern);
    	            	outputFormat  = Tools.match(items, "outputFormat\\s*=\\s*\"(.*?)\"");
    	            	Log.d("CallsList.importOnlineSearch: outputFormat = " + outputFormat);
    	            	if (Tools.isNotEmpty(outputFormat)) {
    	            		outputFormat = Tools.unescapeXMLString(outputFormat);
    	            	}
    	            	Log.d("CallsList.importOnlineSearch: outputFormat = " + outputFormat);
    	            	Log.d("CallsList.importOnlineSearch: title = " + title + ", address = " + address + ", searchPattern = " + searchPattern + ", outputFormat = " + outputFormat);
            			// put replaces an existing item with the same title, so importing the same
            			// file twice does not add duplicates. A missing pattern or format is
            			// stored as an empty string, keeping the three-part value layout.
            			menuItemsMap.put(title, address +
         	            		Constants.LIST_SEPARATOR +
                    			Tools.unNull(searchPattern) +
                    			Constants.LIST_SEPARATOR +
                    			Tools.unNull(outputFormat));
    	            	// Counts matched service elements, including any that overwrote an earlier
    	            	// one with the same title.
    	            	i++;
                	}
                	// Settings are written only when at least one element matched. Otherwise the
                	// exception below is shown by the catch block as an info dialog.
                	if (i > 0) {
                		Toast.makeText(context, getString(R.string.onlineSearchSuccess, i), Toast.LENGTH_LONG).show();
	                	// Store items
	                	SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), boxId,
	                			"sendSearchMenuItems", menuItemsMap, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
                	} else {
                    	// Error
                		throw new BoxToGoException("CallsList.importOnlineSearch.onlineSearchImportInvalidOrEmptyFile",
                				getString(R.string.onlineSearchImportInvalidOrEmptyFile));
                	}
            	} else {
            		// Size = 0
            		throw new BoxToGoException("\"CallsList.importOnlineSearch.onlineSearchImportInvalidOrEmptyFile",
            				getString(R.string.onlineSearchImportInvalidOrEmptyFile));
            	}
            } catch (Exception e) {
            	Log.w("CallsList.importOnlineSearch", e);
            	Tools.dialogInfo(context, R.string.onlineSearchImportTitle, e.getMessage());
            }
    	}
    }



	private void dialogOnlineSearchEdit(final String title, final CallsListEntry entry, final View v) {
		Log.d("CallsList.dialogOnlineSearchEdit: key = " + title);

    	// Get onlineSearchMenuItems
    	final SortedMap<String, String> menuItemsMap = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(),
    			entry.getBoxId(), "sendSearchMenuItems", null, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
		Log.d("CallsList.dialogOnlineSearchEdit: menuItemsMap = " + menuItemsMap);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.onlineSearch);

		LayoutInflater inflater = LayoutInflater.from(context);
		View v1 = inflater.inflate(R.layout.online_search_edit, null);

		final EditText editTextTitle = v1.findViewById(R.id.editTextTitle);
		final EditText editTextAddress = v1.findViewById(R.id.editTextAddress);
		final EditText editTextSearchPattern = v1.findViewById(R.id.editTextSearchPattern);
		final EditText editTextOutputFormat = v1.findViewById(R.id.editTextOutputFormat);

		// Build dialog
		builder.setView(v1);

		// Show button <help>
    	builder.setNeutralButton(R.string.help, (dialog1, which) -> {
    		Settings.dialogWebHelp(context,
    				getString(R.string.help),
    				getString(R.string.webHelpUrl) + "?page=" + getString(R.string.onlinesearchhelplink) +
    				"&topic=content&" + Tools.appParams(context));
    	});

		if (title == null) {
			// Add
			builder.setPositiveButton(R.string.add, null);
			// Importing needs a box id, so the import button is shown only when one is set.
			if (boxId != -1) {
				builder.setNegativeButton(R.string.onlineSearchImportTitle, (dialog1, which) -> {
					importOnlineSearch();
				});
			}
		} else {
			// Edit
            String[] items  = menuItemsMap.get(title).split(Constants.LIST_SEPARATOR);
            editTextTitle.setText(title);
            editTextAddress.setText(items[0]);
	        editTextSearchPattern.setText(items.length > 1 ? items[1] : null);
	        editTextOutputFormat.setText(items.length > 2 ? items[2] : null);
            builder.setPositiveButton(R.string.ok, null);
			// Button <delete> only with edit
			builder.setNegativeButton(R.string.delete, (dialog1, which) -> {
				// Delete this item
				menuItemsMap.remove(title);
				// The deletion is saved at once, before the popup is shown again.
				SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), entry.getBoxId(),
						"sendSearchMenuItems", menuItemsMap, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
				// Recall popup
				onlineSearch(entry, v);
			});
		}

        final AlertDialog dialog = builder.create();
        // Validate the input before the dialog is closed
        dialog.setOnShowListener(dialog1 -> {
        	Button b = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
        	// The positive button's listener is replaced after the dialog is shown, so a click
        	// with invalid input keeps the dialog open. It is dismissed only once every field
        	// passes validation.
        	b.setOnClickListener(button -> {
        		String newTitle         = editTextTitle.getText().toString();
        		String address       = editTextAddress.getText().toString();
        		String searchPattern = editTextSearchPattern.getText().toString();
        		String outputFormat = editTextOutputFormat.getText().toString();
        		if (Tools.isEmpty(newTitle)) {
        			editTextTitle.requestFocus();
        		} else if (Tools.isEmpty(address) || !(URLUtil.isHttpUrl(address) || URLUtil.isHttpsUrl(address))) {
        			editTextAddress.requestFocus();
        		} else if (Tools.isNotEmpty(outputFormat) && Tools.isEmpty(searchPattern)) {
        			editTextSearchPattern.requestFocus();
        		} else {
        			// Removing the old title first makes a rename replace the item instead of
        			// leaving both the old and the new key.
        			if (title != null) {
        				// Remove old item
        				menuItemsMap.remove(title);
        			}
        			// Add new/edited item
        			menuItemsMap.put(newTitle, address + Constants.LIST_SEPARATOR + searchPattern + Constants.LIST_SEPARATOR + outputFormat);
					SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), entry.getBoxId(),
							"sendSearchMenuItems", menuItemsMap, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
			        // Recall popup
					onlineSearch(entry, v);
	        		dialog1.dismiss();
        		}
        	});
        });

        // Show
        dialog.show();
	}



    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
    	Log.d("CallsList.onConfigurationChanged");
    	// Rebuilds the action mode menu for the new configuration, but only while it shows an
    	// entry.
    	if (actionMode != null && actionModeCallback != null && actionModeCallback.getEntry() != null) {
    		actionMode.invalidate();
    	}
    }


    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.d("CallsList.onDestroy");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	Log.d("CallsList.onScrollStateChanged: scrollState = " + getCallsListAdapter().scrollStateToString(scrollState));
        // While scrolling, the adapter is told to skip work. On idle, the list is redrawn to fill
        // in images that were skipped.
        if (scrollState == SCROLL_STATE_IDLE) {
	        getCallsListAdapter().setScrolling(false);
	        // Redraw missing images
	        getCallsListAdapter().notifyDataSetChanged();
        } else {
	        getCallsListAdapter().setScrolling(true);
        }
    }



    private void deleteMessages(final CallsListArray entries) {
    	Log.d("CallsList.deleteMessages: entries = " + entries);

    	final Handler handler = new Handler(context.getMainLooper()) {
    		@Override
    		public void handleMessage(Message msg) {
    	        // The fragment may have been detached while the background request ran, so the UI
    	        // is touched only while the activity is still alive.
    	        if (getActivity() != null && !getActivity().isFinishing()) {
    	        	stopRefreshAnimation();

    	    		// Get message and error
    				Bundle b = msg.getData();
    				String errorMessage = b.getString("errormessage");
    				String stackTrace = b.getString("stacktrace");
    				int count = b.getInt("count", 0);

    				if (Tools.isNotEmpty(errorMessage)) {
    					// Show error dialog
    					Tools.dialogError(context, "CallsList.deleteMessages", R.string.delete, errorMessage, stackTrace);
    				} else {
    					if (count > 0) {
        			        // Info
	    					Toast.makeText(context, (count == 1 ? getString(R.string.oneMessageDeleted) : getString(R.string.messagesDeleted, count)), Toast.LENGTH_LONG).show();
    					}
    				}
    	        }
    		}
    	};

    	// The box request runs off the main thread. Its result or exception goes back to the
    	// handler on the main looper.
    	new Thread() {
    		@Override
    		public void run() {
    			try {
		    		int count = Connection.connectionHelper(context, boxId, "deleteMessages").deleteMessages(entries);
		    		Tools.sendMessage(handler, "count", count);

    			} catch (Exception e) {
					Tools.sendMessage(handler, e);
				}
    		}
    	}.start();
    }



    /**
	 * Deletes an entry, collapsing its list item first
	 *
	 * @param entry CallsListEntry
	 */
	private void delete(final CallsListEntry entry) {
		Log.d("CallsList.delete: entry = " + entry);
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d("CallsList.delete.onAnimationEnd");
				// Set status to deleted
				getCallsListAdapter().setDeleted(true);
				entry.setDeleted(true);
				// Delete the file if it exists
				CallsList.deleteFile(entry);

				// Update the database
				CallsListDatabase.getInstance().update(context.getContentResolver(), entry);

				// Delete the message on the box too
				if (BoxInfo.hasMinSubVersion(context, boxId, "06.36") && entry.getType() == 5) {
					if (Tools.isNotEmpty(entry.getPath())) {
						CallsListArray entries = new CallsListArray();
						entries.add(entry);
						deleteMessages(entries);
					}
				}
			}
		};

    	// With this filter set, the entry is deleted at once without the collapse animation.
    	// onAnimationEnd ignores its argument, so passing null is fine.
    	if (filterChoice[3]) {
			listener.onAnimationEnd(null);

		} else {
			View selectedView = getCallsListAdapter().getSelectedView();
			View listItemToolbar = selectedView.findViewById(R.id.listItemToolbar);
			if (listItemToolbar != null) {
				ListItemToolbarAnimation animation = new ListItemToolbarAnimation(listItemToolbar, 100);
				final Animation.AnimationListener listener1 = listener;
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						getCallsListAdapter().setSelectedId(-1L);
						getCallsListAdapter().setExpanded(false);
						View selectedView = getCallsListAdapter().getSelectedView();
						LinearLayout listItemContent = (LinearLayout) selectedView.findViewById(R.id.content);
						// Collapses the content from its current height to zero over 100 ms. The
						// outer listener then performs the actual deletion.
						collapseListItem(listItemContent, listener1, 100, listItemContent.getHeight());
					}
				});
				listItemToolbar.startAnimation(animation);
			}
		}
	}
}
