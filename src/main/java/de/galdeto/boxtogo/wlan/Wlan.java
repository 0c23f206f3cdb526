/*
 * A list fragment that shows, for the chosen box or for every configured box, rows to switch the
 * 2.4 GHz and 5 GHz WLAN, open guest access, QR code and WPS dialogs, and hide the SSID.
 * updateView builds the rows from the database or from fixed demo data, and it runs on resume, on
 * a box change and on an "updateview" broadcast. onListItemClick reads the stored state again and
 * then starts a "wlan" refresh through ConnectionService, opens a dialog activity, or calls
 * setWlan. setWlan may ask the user to confirm, switches on a worker thread and hands the
 * resulting page to a main-looper Handler, which stores it and redraws.
 */
package de.galdeto.boxtogo.wlan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Wlan extends BoxToGoListFragment {

  /**
   * Broadcast action this fragment listens on through getUpdateReceiverAction; onReceive then
   * dispatches on the "action" extra.
   */
  public static final String   INTENT_UPDATE                               = "de.galdeto.boxtogo.Wlan.UPDATE";
  public static final String[] USER_INTERFACE_NAME_FILTER                  = {"Alle",
      "Aktueller Energieverbrauch.*?",
      "Weckruf \\d",
      "Übersicht"};

  /**
   * Printable ASCII only: letters, digits, space and punctuation; together with the 63-character
   * maximum this bounds a guest password.
   */
  public static final String WLAN_GUEST_VALID_PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
  public static final int WLAN_GUEST_PASSWORD_MAX = 63;

  /**
   * Preference keys for the six events that eventNotifier offers. They are not final, so other
   * code could reassign them.
   */
  public static String KEY_WLAN_EVENT_TOGGLED = "wlanEventToggled";
  public static String KEY_WLAN_EVENT_ACTIVATED = "wlanEventActivated";
  public static String KEY_WLAN_EVENT_DEACTIVATED = "wlanEventDeactivated";
  public static String KEY_WLAN_GUEST_EVENT_TOGGLED = "wlanGuestEventToggled";
  public static String KEY_WLAN_GUEST_EVENT_ACTIVATED = "wlanGuestEventActivated";
  public static String KEY_WLAN_GUEST_EVENT_DEACTIVATED = "wlanGuestEventDeactivated";

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Log.d("Wlan.onActivityCreated");

    // The adapter starts empty and is assigned here, before onResume, because updateView reads it
    // through getWlanAdapter.
    setListAdapter(adapter = new WlanAdapter(context, R.layout.list_entry, new WlanArray()));
  }

  private       WlanAdapter adapter;
  private WlanAdapter getWlanAdapter() {
    return adapter;
  }


  public enum USER_INTERFACE_MENU_TYPE {
    MAIN_MENU, SUB_MENU, TAB, EXTRA
  }


  @Override
  protected String getUpdateReceiverAction() {
    return INTENT_UPDATE;
  }

  @Override
  protected void onReceive(final Intent intent) {
    // A missing or empty action is dropped without reaching super; only "updateview" is handled
    // here, and any other action goes to super.
    final String action = intent.getStringExtra("action");

    Log.d("Wlan.onReceive: action = " + action);

    if (Tools.isNotEmpty(action)) {
      if (action.equals("updateview")) {
        updateView();
      }
      else {
        super.onReceive(intent);
      }
    }
  }

  @Override
  public String getTitle() {
    return getString(R.string.wlanTitle);
  }

  @Override
  public String getTab() {
    return "wlan";
  }

  @Override
  public void onResume() {
    super.onResume();

    updateView();
  }

  @Override
  protected void updateView() {
    Log.d("Wlan.updateView");

    // A box id of -1 lists every configured box; any other id narrows the set to that one box.
    final int boxId = BoxChoose.getBoxId(context);

    // The whole list is rebuilt on every call, so rows for boxes or features that are gone
    // disappear.
    getWlanAdapter().clear();

    Set<Integer> boxIdSet = BoxChoose.getBoxIdSet(context);

    if (boxId != -1) {
      boxIdSet = new HashSet<>();
      boxIdSet.add(boxId);
    }

    for (final Integer id : boxIdSet) {
      Log.d("Wlan.updateView: boxId = " + id);

      final WlanState state;

      // Demo mode uses a fixed state and never touches the database.
      if (Tools.isDemo(context)) {
        state = new WlanState(id, 1, 1, "FRITZ!Box 7590",  "FRITZ!Box 7590", null, null, true, false, false, false, true, "", 0, true, true);
      }
      else {
        state = MiscDatabase.getInstance().queryWLan(context.getContentResolver(), id);
      }

      Log.d("Wlan.updateView: wlanState = " + state);

      // Row types per box are added in this order: 0 (2.4 GHz, always), 1 (5 GHz, only with a 5
      // GHz SSID), 2 (guest, supported models), 8 (QR code, always), 7 (WPS, if supported), 5/4/3
      // (moved items, if the preference is set) and 9 (hidden SSID, firmware below 07.39). Row 0
      // is added even when state is null, and tapping it then starts a refresh.
      getWlanAdapter().add(new WlanEntry(id, 0, state));

      if ((state != null) && Tools.isNotEmpty(state.getSsid5())) {
        getWlanAdapter().add(new WlanEntry(id, 1, state));
      }

      final WlanGuestState wlanGuestState;

      if (Tools.isDemo(context)) {
        wlanGuestState = new WlanGuestState(id, 1, "FRITZ!Box Gastzugang");
      }
      else {
        wlanGuestState = MiscDatabase.getInstance().queryWLanGuest(context.getContentResolver(), id);
      }

      Log.d("Wlan.updateView: wlanGuestState = " + wlanGuestState);

      // A guest row is added for supported models even when wlanGuestState is null.
      if (BoxInfo.isInModelList(context, id, BoxSupport.WLAN_GUEST_SUPPORTED_MODELS)) {
        getWlanAdapter().add(new WlanEntry(id, 2, wlanGuestState));
      }

      getWlanAdapter().add(new WlanEntry(id, 8));

      if (BoxSupport.isWPSSupported(context, id)) {
        getWlanAdapter().add(new WlanEntry(id, 7));
      }

      if (Settings.getPreference(context, "showMovedWlanMenuItems", false)) {
        getWlanAdapter().add(new WlanEntry(id, 5));
        getWlanAdapter().add(new WlanEntry(id, 4));
        getWlanAdapter().add(new WlanEntry(id, 3));
      }

      if (!BoxInfo.hasMinSubVersion(context, id, "07.39")) {
        getWlanAdapter().add(new WlanEntry(id, 9, state));
      }
    }

    for (int i = 0; i < getWlanAdapter().getCount(); i++) {
      Log.d("Wlan.updateView: i = " + i + ", item = " + getWlanAdapter().getItem(i));
    }

    // notifyDataSetChanged runs once after all boxes are added, not after each add.
    getWlanAdapter().notifyDataSetChanged();

    if (getActivity() != null) {
      ((Main)getActivity()).refreshTitle();
    }

    // Any refresh animation started by refresh, setWlan or the guest dialog result stops here.
    stopRefreshAnimation();
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Log.d("Wlan.onConfigurationChanged");
  }

  @Override
  public void onListItemClick(final ListView l, final View v, final int position, final long id) {
    super.onListItemClick(l, v, position, id);

    // Taps are ignored while a refresh or switch is running, so no action is based on state that
    // is being reloaded.
    if (isRefreshAnimationActive()) {
      return;
    }

    final WlanEntry item = getWlanAdapter().getItem(position);

    Log.d("Wlan.onListItemClick: entry = " + item + ", view = " + v);

    final int boxId = item.getBoxId();

    if (!Connection.isSetupedOrMessage(context, boxId)) {
      return;
    }

    // The state is read again from the database at tap time and put on the entry, so later steps,
    // including setWlan through entry.getWlanState(), see the stored values and not those the row
    // was built with.
    WlanState wlanState = MiscDatabase.getInstance().queryWLan(context.getContentResolver(), boxId);

    item.setWlanState(wlanState);

    WlanGuestState wlanGuestState = MiscDatabase.getInstance().queryWLanGuest(context.getContentResolver(), boxId);

    item.setWlanGuestState(wlanGuestState);

    // Band states: 0 means nothing is known yet and starts a refresh, 1 is on and 2 is off. A tap
    // sends the opposite value for the tapped band and keeps the other one; for example state24 =
    // 1 and state5 = 2 on row 0 calls setWlan(item, 2, 2).
    switch (item.getType()) {
    case 0: {
      if (wlanState != null) {
        if (wlanState.getState24() == 0) {
          refresh(boxId);
        }
        else if (wlanState.getState24() == 1) {
          setWlan(item, 2, wlanState.getState5());
        }
        else if (wlanState.getState24() == 2) {
          setWlan(item, 1, wlanState.getState5());
        }
      }
      else {
        refresh(boxId);
      }
    } break;
    case 1: {
      if (wlanState != null) {
        // The 5 GHz row also checks state24 for 0 before it looks at state5.
        if (wlanState.getState24() == 0) {
          refresh(boxId);
        }
        else if (wlanState.getState5() == 1) {
          setWlan(item, wlanState.getState24(), 2);
        }
        else if (wlanState.getState5() == 2) {
          setWlan(item, wlanState.getState24(), 1);
        }
      }
      else {
        refresh(boxId);
      }
    } break;
    case 2: {
      // Guest access needs at least one band in state 1; otherwise only a toast is shown.
      if ((wlanState == null) || ((wlanState.getState24() != 1) && (wlanState.getState5() != 1))) {
        Toast.makeText(context, R.string.pleaseActivateWiFi, Toast.LENGTH_LONG).show();
      }
      else {
        if (wlanGuestState != null) {
          final int activateGuestAccess = wlanGuestState.getActivateGuestAccess();
          // Guest state 0 refreshes, 1 and 2 open the guest dialog, and any other value does
          // nothing.
          switch (activateGuestAccess) {
          case 0: {
            refresh(boxId);
          }
          break;
          case 1:
          case 2: {
            final Intent intent = new Intent(context, WlanGuestDialog.class);
            intent.putExtra("boxid", item.getBoxId());
            // On RESULT_OK the intent the dialog returns is sent again to ConnectionService with
            // action "wlanguestset", so its extras reach the service as they are.
            activityResultHelper.launch(intent, result -> {
              if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null) {
                  startRefreshAnimation();
                  result.getData().setClass(context, ConnectionService.class);
                  result.getData().putExtra("action", "wlanguestset");
                  Main.startService(context, result.getData());
                }
              }
            });
          }
            break;
          default: {
          }
            break;
          }
        }
        else {
          refresh(boxId);
        }
      }
    } break;
    case 3:
    case 4:
    case 5: {
      // The old positions of moved menu items only explain that the items moved.
      dialogMovedMenuItems();
    } break;
    // WPS and the QR code (case 8) use the same rule: at least one band must be in state 1.
    case 7: {
      if ((wlanState == null) || ((wlanState.getState24() != 1) && (wlanState.getState5() != 1))) {
        Toast.makeText(context, R.string.pleaseActivateWiFi, Toast.LENGTH_LONG).show();
      }
      else {
        final Intent intent = new Intent(context, WpsDialog.class);
        intent.putExtra("boxid", item.getBoxId());
        context.startActivity(intent);
      }
    }
    break;
    case 8: {
      if ((wlanState == null) || ((wlanState.getState24() != 1) && (wlanState.getState5() != 1))) {
        Toast.makeText(context, R.string.pleaseActivateWiFi, Toast.LENGTH_LONG).show();
      }
      else {
        final Intent intent = new Intent(context, QrCodeDialog.class);
        intent.putExtra("boxid", boxId);
        startActivity(intent);
      }
    }
    break;
    case 9: {
      // With no stored state the hidden-SSID row does nothing; it does not refresh.
      if (wlanState != null) {
        dialogHiddenSsid(item, wlanState);
      }
    } break;
    }
  } // onListItemClick

  /**
   * Showing a hidden SSID again asks for confirmation first; hiding it goes ahead without asking.
   * In both cases only the hidden flag changes, and setWlan gets the current band states.
   */
  private void dialogHiddenSsid(final WlanEntry item, final WlanState wlanState) {
    if (wlanState.isHiddenSSID()) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle(R.string.hiddenSsidTitle);

      String warningSSID = "";
      String s24 = wlanState.getSsid24();
      String s5  = wlanState.getSsid5();
      List<String> ssidList = new ArrayList<>();

      if (Tools.isNotEmpty(s24)) {
        ssidList.add(s24);
      }

      // A 5 GHz SSID equal to the 2.4 GHz one is listed once, so identical names "Home" give one
      // name in the warning rather than two.
      if (Tools.isNotEmpty(s5) && !s5.equals(s24)) {
        ssidList.add(s5);
      }

      // With no SSIDs known the placeholder in the warning stays an empty string.
      if (!ssidList.isEmpty()) {
        warningSSID = "(" + Tools.implode(ssidList, " " + getString(R.string.or) + " ", "\"") + ")";
      }

      builder.setMessage(getString(R.string.hiddenSsidWarning, warningSSID));
      builder.setPositiveButton(R.string.yes, (dialog, which) -> {
        wlanState.setHiddenSSID(false);
        setWlan(item, wlanState.getState24(), wlanState.getState5());
      });
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
    }
    else {
      wlanState.setHiddenSSID(true);
      setWlan(item, wlanState.getState24(), wlanState.getState5());
    }
  }

  private void dialogMovedMenuItems() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(R.string.messageMovedWlanMenuItem);
    builder.setCancelable(false);
    // The dialog can't be cancelled. Its only button clears the preference, so rows 3 to 5 are
    // gone on the next updateView, and opens the drawer where the items now are.
    builder.setPositiveButton(R.string.showMe, (dialog, which) -> {
      Settings.setPreference(context, "showMovedWlanMenuItems", false);
      getMainActivity().openDrawer();
    });
    builder.show();
  }

  @Override
  public void onBoxChanged(final int oldBoxId, final int newBoxId) {
    Log.d("Wlan.onBoxChanged: oldBoxId = " + oldBoxId + ", newBoxId = " + newBoxId);

    super.onBoxChanged(oldBoxId, newBoxId);

    updateView();
  }

  @Override
  public void refresh(final int boxId) {
    Log.d("Wlan.refresh: boxId = " + boxId);

    startRefreshAnimation();

    // ConnectionService loads the WLAN state for this box; nothing is stopped here, the animation
    // keeps running until updateView or another call stops it.
    final Intent intent = new Intent(context, ConnectionService.class);
    intent.putExtra("action", "wlan");
    intent.putExtra("boxid", boxId);

    Main.startService(context, intent);
  }

  private void setWlan(final WlanEntry entry, final int state24, final int state5) {
    Log.d("Wlan.setWlan: entry = " + entry);
    Log.d("Wlan.setWlan: newState24 = " + WlanState.stateToStr(state24));
    Log.d("Wlan.setWlan: newState5 = " + WlanState.stateToStr(state5));

    final int titleId;

    // Only row type 0 gets the 2.4 GHz title; row 1 and the hidden-SSID row 9 both use the 5 GHz
    // title.
    if (entry.getType() == 0) {
      titleId = R.string.wlanTitle24;
    }
    else {
      titleId = R.string.wlanTitle5;
    }

    // The worker thread cannot touch the UI, so it posts its result to this Handler on the main
    // looper.
    final Handler wlanSetHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(final Message msg) {
        final Bundle bundle = msg.getData();
        final String page = bundle.getString("page");
        final String errorMessage = bundle.getString("errormessage");
        final String stackTrace = bundle.getString("stacktrace");

        stopRefreshAnimation();

        // The page is parsed whatever the outcome; a parsed state24 of 0 counts as a failure, and
        // the error message decides which dialog is shown.
        final WlanState wlanState = new WlanState(page);

        Log.d("Wlan.wlanSetHandler: wlanState = " + wlanState);

        if (wlanState.getState24() != 0) {
          // On success the new state goes to the entry, the database and several widget types
          // before the list is redrawn.
          entry.setWlanState(wlanState);
          
          MiscDatabase.getInstance().updateWlan(context.getContentResolver(), entry.getBoxId(), wlanState);

          WidgetProvider.updateAll(context, 18);
          WidgetProvider.updateAll(context, 2);
          WidgetProvider.updateAll(context, 10);
        }
        else if (Tools.isNotEmpty(errorMessage)) {
          // The detailed error dialog is skipped when the activity is gone or finishing.
          if ((getActivity() != null) && !getActivity().isFinishing()) {
            String message = getString(R.string.wlanSetError);

            message += "\n\n" + errorMessage;

            Tools.dialogError(context, "Wlan.setWlan", titleId, message, stackTrace);
          }
        }
        else {
          Tools.dialogError(context, "Wlan.setWlan", titleId, R.string.wlanSetError);
        }

        // The list is redrawn after success and after failure alike.
        updateView();
      }
    };

    // Holds the network call. It runs from a dialog button or directly with a null dialog, so it
    // must not use its dialog argument.
    final DialogInterface.OnClickListener clickListener = (dialog, which) -> {
      startRefreshAnimation();

      new Thread() {
        @Override
        public void run() {
          try {
            final String page = Connection.connectionHelper(context, entry.getBoxId(), titleId).setWlan(entry.getBoxId(), entry.getWlanState(), state24, state5);

            Tools.sendMessage(wlanSetHandler, "page", page);
          }
          catch (final Exception e) {
            Log.w("Wlan.set", e);
            Tools.sendMessage(wlanSetHandler, e);
          }
        }
      }.start();
    };

    // Firmware 07.08 or later, or expert mode, asks only when the switch would turn off the band
    // this device is connected to. Otherwise every switch asks about standard mode first.
    if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "07.08") || entry.getWlanState().isExpertMode()) {
      final String bssid  = Tools.getWiFiBssid(context);
      final String mac24  = entry.getWlanState().getMac24();
      final String mac5   = entry.getWlanState().getMac5();

      // MAC and BSSID are compared in lower case with Locale.ENGLISH, so "AA:BB" and "aa:bb" match
      // whatever the device locale is.
      Log.d("Wlan.setWlan: bssid = " + bssid + ", mac24 = " + mac24 + ", mac5 = " + mac5);

      // warn before switching off the band the device is currently connected to
      if (Tools.isNotEmpty(bssid)
      &&  (((entry.getType() == 0) && Tools.isNotEmpty(mac24) && (state24 == 2) && mac24.toLowerCase(Locale.ENGLISH).equals(bssid.toLowerCase(Locale.ENGLISH)))
      ||   ((entry.getType() == 1) && Tools.isNotEmpty(mac5 ) && (state5  == 2) && mac5 .toLowerCase(Locale.ENGLISH).equals(bssid.toLowerCase(Locale.ENGLISH))))) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.wlanConnectedTo);
        builder.setTitle(titleId);
        builder.setPositiveButton(getResources().getString(R.string.yes), clickListener);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.show();
      }
      else {
        // No risk was found, so the switch starts without a dialog.
        clickListener.onClick(null, 0);
      }
    }
    else {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(R.string.wlanStandardMode);
      builder.setTitle(titleId);
      builder.setPositiveButton(getResources().getString(R.string.yes), clickListener);
      builder.setNegativeButton(getResources().getString(R.string.no), null);
      builder.show();
    }
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Print and export are hidden while this tab is shown.
    Tools.setMenuItemVisibility(menu, R.id.menuPrint,  false);
    Tools.setMenuItemVisibility(menu, R.id.menuExport, false);
  }

  /**
   * Opens the event settings for this tab with the six WLAN and guest events for the given box,
   * each created with 0 as its second argument.
   */
  @Override
  public void eventNotifier(final int boxId, final Object object) {
    Log.d("Wlan.eventNotifier");

    final Intent intent = new Intent(context, EventNotifierActivity.class);
    intent.putExtra("tab",   getTab()); 
    intent.putExtra("boxid", boxId);

    final ArrayList<Event> events = new ArrayList<>();

    intent.putExtra("subTitle", context.getString(R.string.wlanTitle));

    events.add(new Event(boxId, 0, KEY_WLAN_EVENT_TOGGLED, context.getString(R.string.wlanEventToggled)));
    events.add(new Event(boxId, 0, KEY_WLAN_EVENT_ACTIVATED, context.getString(R.string.wlanEventActivated)));
    events.add(new Event(boxId, 0, KEY_WLAN_EVENT_DEACTIVATED, context.getString(R.string.wlanEventDeactivated)));
    events.add(new Event(boxId, 0, KEY_WLAN_GUEST_EVENT_TOGGLED, context.getString(R.string.wlanGuestEventToggled)));
    events.add(new Event(boxId, 0, KEY_WLAN_GUEST_EVENT_ACTIVATED, context.getString(R.string.wlanGuestEventActivated)));
    events.add(new Event(boxId, 0, KEY_WLAN_GUEST_EVENT_DEACTIVATED, context.getString(R.string.wlanGuestEventDeactivated)));

    intent.putParcelableArrayListExtra("data", events);

    context.startActivity(intent);
  }

}
