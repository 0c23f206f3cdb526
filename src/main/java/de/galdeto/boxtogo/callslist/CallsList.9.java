package de.galdeto.boxtogo.callslist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Base64;
import de.galdeto.boxtogo.utils.BetterLinkMovementMethod;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * List fragment for call entries. A long press on a row triggers the same action as tapping that
 * row's photo.
 */
public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

    private BoxToGo application;
    private Activity context;

    /**
     * One player is shared by every transcript dialog this fragment opens. It is reset before each
     * new source is set, and it outlives the individual dialogs.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    private void dialogVoiceTranscript(CallsListEntry callsListEntry) {
        Log.d("CallsList.dialogVoiceTranscript: entry = " + callsListEntry);
        setAutoStopRefreshing(true);
        // A null entry or an empty transcript opens no dialog, but auto-stop refreshing has still
        // been switched on.
        if (callsListEntry != null && !Tools.isEmpty(callsListEntry.getVoiceTranscript())) {
            // Stops any playback from an earlier dialog before the shared player is reused.
            cancelPlayback();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // In demo mode the title is a generic string, so no caller name or number is shown.
            if (Tools.isDemo(context))
                builder.setTitle(R.string.voiceMessageToText);
            else
                builder.setTitle(callsListEntry.getNameOrPhonenumber(context));
            LayoutInflater inflater = getLayoutInflater();
            View rootView = inflater.inflate(R.layout.dialog_voice_transcript, null);
            TextView textView = rootView.findViewById(R.id.textView);
            textView.setText(callsListEntry.getVoiceTranscript().trim());
            textView.setMovementMethod(BetterLinkMovementMethod.getInstance());
            Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            // Only "tel:" links are handled here. Returning false leaves other links, such as
            // email addresses, to the default handling.
            BetterLinkMovementMethod.linkify(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS, textView).setOnLinkClickListener((textView1, url) -> {
                Log.d("CallsList.dialogVoiceTranscript.linkify: url = " + url);
                if (Tools.isNotEmpty(url) && url.startsWith("tel:")) {
                    String countryCode = Settings.getPreference(context, callsListEntry.getBoxId(), "countrycode", "+49");
                    String areaCode    = Settings.getPreference(context, callsListEntry.getBoxId(), "areacode", "");
                    // substring(4) drops the "tel:" prefix. The number is then extended with the
                    // box's country code (default "+49") and area code (default empty).
                    String phonenumber = CallsListEntry.getExtendedPhonenumber(Tools.cleanPhonenumber(url.substring(4)), countryCode, areaCode);
                    // This changes the phone number on the entry object itself, so the dial dialog
                    // and any later use of this entry see the number from the link.
                    callsListEntry.setPhonenumber(phonenumber);
                    if (Tools.isDemo(context))
                        callsListEntry.setName(context.getString(R.string.unknownCaller));
                    dialogDial(context, callsListEntry);
                    return true;
                }
                else
                    return false;
            });
            // Any failure while wiring up audio is only logged. The dialog still opens, and the
            // play and share buttons keep their layout defaults without handlers.
            try {
                File file = new File(callsListEntry.getLocalPath());
                // A missing or zero-length file skips all player and share setup.
                if (file.exists() && file.length() > 0) {
                    final Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
                    // reset() returns the player to the idle state, which setDataSource requires
                    // after the player has been used before.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(context, uri);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // prepare() is synchronous and blocks the calling thread until the audio is
                    // ready.
                    mediaPlayer.prepare();
                    final ImageView buttonPlay = rootView.findViewById(R.id.actionButtonPlay);
                    buttonPlay.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
                    buttonPlay.setOnClickListener(v -> {
                        if (mediaPlayer.isPlaying()) {
                            buttonPlay.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
                            pausePlayback();
                        } else {
                            mediaPlayer.start();
                            buttonPlay.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_pause));
                            updatePlaybackSeekbar(mediaPlayer.getCurrentPosition());
                        }
                    });
                    // The lambda parameter shadows the field. The listener only restores the play
                    // icon once playback reaches the end.
                    mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                        buttonPlay.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
                    });
                    ImageView buttonShare = rootView.findViewById(R.id.actionButtonShare);
                    buttonShare.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_share));
                    buttonShare.setOnClickListener(v -> {
                        PopupMenu popupMenu = new PopupMenu(context, v);
                        MenuInflater menuInflater = popupMenu.getMenuInflater();
                        menuInflater.inflate(R.menu.voice_transcript, popupMenu.getMenu());
                        // "Text" shares only the transcript and consumes the click. "Voice
                        // message" shares the entry but still returns false.
                        popupMenu.setOnMenuItemClickListener(item -> {
                            if (item.getItemId() == R.id.menuText) {
                                final Intent viewIntent = new Intent(Intent.ACTION_SEND);
                                viewIntent.setType("text/plain");
                                viewIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.voiceMessageToText));
                                viewIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.voiceTranscript, callsListEntry.getVoiceTranscript()));
                                final Intent shareIntent = Intent.createChooser(viewIntent, getResources().getString(R.string.share));
                                startActivity(shareIntent);
                                return true;
                            }
                            else if (item.getItemId() == R.id.menuVoiceMessage) {
                                share(callsListEntry);
                            }
                            return false;
                        });
                        popupMenu.show();
                    });
                }
            }
            catch (Exception e) {
                Log.w("CallsList.dialogVoiceTranscript", e);
            }
            builder.setView(rootView);
            builder.show();
        }
    }

    private void convertVoiceMessageToTextGoogle(CallsListEntry callsListEntry) {
        Log.d("CallsList.convertVoiceMessageToTextGoogle: entry = " + callsListEntry);
        // Unlike the transcript dialog, this keeps auto-refresh running while the service converts
        // the message.
        setAutoStopRefreshing(false);
        Intent serviceIntent = new Intent(context, ConnectionService.class);
        serviceIntent.putExtra("action", "convertVoiceMessageToText");
        serviceIntent.putExtra("boxid", callsListEntry.getBoxId());
        // The service takes an array of ids; here it always holds this single entry. "manual"
        // marks the request as user-triggered.
        serviceIntent.putExtra("ids", new long[]{callsListEntry.getId()});
        serviceIntent.putExtra("manual", true);
        Main.startService(context, serviceIntent);
    }

    private void convertVoiceMessageToText(CallsListEntry callsListEntry) {
    }

    private void share(CallsListEntry callsListEntry) {
        Log.d("CallsList.share: entry = " + callsListEntry);
        // getString() and startActivity() need the fragment to be attached, so a detached fragment
        // shares nothing.
        if (!isAdded())
            return;
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject falls back from name to number to "unknown caller". The body below falls
        // back from name straight to "unknown caller" and lists the number on its own line.
        String name = Tools.isNotEmpty(callsListEntry.getName()) ? callsListEntry.getName() : (Tools.isNotEmpty(callsListEntry.getPhonenumber()) ? callsListEntry.getPhonenumber() : getString(R.string.unknownCaller));
        // Type 5 maps to voicemail, 6 and 7 to fax, 3 and 11 to "call to", and every other type to
        // "call from".
        String title =
                getString(callsListEntry.getType() == 5 ? R.string.newVoiceMailFrom :
                          callsListEntry.getType() == 6 ? R.string.newFaxFrom :
                          callsListEntry.getType() == 7 ? R.string.newFaxTo :
                          callsListEntry.getType() == 3 ||
                          callsListEntry.getType() == 11 ? R.string.callTo : R.string.newCallFrom, name);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        StringBuilder shareStringBuilder = new StringBuilder();
        shareStringBuilder.append(Tools.isNotEmpty(callsListEntry.getName()) ? callsListEntry.getName() : getString(R.string.unknownCaller));
        shareStringBuilder.append("\n");
        String countryCode = Settings.getPreference(context, callsListEntry.getBoxId(), "countrycode", "+49");
        String areaCode    = Settings.getPreference(context, callsListEntry.getBoxId(), "areacode", "");
        if (Tools.isNotEmpty(callsListEntry.getPhonenumber())) {
            shareStringBuilder.append(callsListEntry.getExtendedPhonenumber(countryCode, areaCode));
            shareStringBuilder.append("\n");
        }
        shareStringBuilder.append(callsListEntry.getTypeAsString(context));
        shareStringBuilder.append("\n");
        shareStringBuilder.append(DateUtils.formatDateTime(context, callsListEntry.getTime().getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME));
        shareStringBuilder.append("\n");
        if (callsListEntry.getDuration() > 0)
            shareStringBuilder.append(getString(R.string.durationMin, callsListEntry.getDuration()));
        if (Tools.isNotEmpty(callsListEntry.getVoiceTranscript())) {
            shareStringBuilder.append(getString(R.string.voiceTranscript, callsListEntry.getVoiceTranscript()));
            shareStringBuilder.append("\n");
        }
        Log.d("CallsList.share: text = " + shareStringBuilder);
        intent.putExtra(Intent.EXTRA_TEXT, shareStringBuilder.toString());
        // uri stays null when nothing is attached, and then the per-package grant loop below is
        // skipped.
        Uri uri = null;
        // voice messages (5) and faxes (6, 7) are shared with their file attached
        if (Tools.isNotEmpty(callsListEntry.getLocalPath()) && (callsListEntry.getType() == 5 ||
                                                                callsListEntry.getType() == 6 ||
                                                                callsListEntry.getType() == 7)) {
            uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, new File(callsListEntry.getLocalPath()));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Type 5 is sent as WAV audio. Types 6 and 7 are sent as PDF.
            intent.setType(callsListEntry.getType() == 5 ? "audio/wav" : "application/pdf");
        }
        else if (Tools.isNotEmpty(callsListEntry.getPhonenumber())) {
            Contact contact   = application.lookupContactCachePref(callsListEntry.getBoxId(), callsListEntry.getExtendedPhonenumber(countryCode, areaCode));
            if (contact != null && contact.getThumbnail() != null) {
                try {
                    File file          = Tools.appFilename(context, Calendar.getInstance().getTimeInMillis() + ".jpg");
                    uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
                    FileOutputStream o = new FileOutputStream(file);
                    contact.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, o);
                    o.close();
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/jpg");
                }
                catch (Exception e) {
                    Log.w("CallsList.share", e);
                }
            }
        }
        // Besides the read flag on the intent, read and write access to the uri is granted
        // explicitly to every package that resolves the chooser intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final Intent viewIntent = Intent.createChooser(intent, context.getString(R.string.share));
        if (uri != null)
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY))
                context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no activity can be started, the exception message is shown in an info dialog instead
        // of being thrown.
        try {
            context.startActivity(viewIntent);
        }
        catch (Exception e) {
            Log.w("CallsList.share", e);
            Tools.dialogInfo(context, R.string.share, e.getMessage());
        }
    }

    private void shareContact(CallsListEntry callsListEntry) {
        Log.d("CallsList.shareContact: entry = " + callsListEntry);
        // A vCard 3.0 is built by hand, with CRLF line endings.
        StringBuilder vcfStringBuilder = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        if (Tools.isNotEmpty(callsListEntry.getName()))
            vcfStringBuilder.append("N:" + callsListEntry.getName() + "\r\n");
        String countryCode    = Settings.getPreference(context, callsListEntry.getBoxId(), "countrycode", "+49");
        String areaCode       = Settings.getPreference(context, callsListEntry.getBoxId(), "areacode", "");
        String extendedNumber = callsListEntry.getExtendedPhonenumber(countryCode, areaCode);
        // Fax entries (types 6 and 7) get TYPE=FAX, and every other type gets TYPE=VOICE.
        if (callsListEntry.getType() == 6 ||
            callsListEntry.getType() == 7) {
            vcfStringBuilder.append("TEL;TYPE=FAX:" + extendedNumber + "\r\n");
        }
        else
            vcfStringBuilder.append("TEL;TYPE=VOICE:" + extendedNumber + "\r\n");
        // The area code lookup is initialised lazily, on first use.
        if (!AreaCodeLookup.isInitialized())
            Main.initAreaCodeLookup(context);
        String location = AreaCodeLookup.getInstance().getCountryAndCity(context, callsListEntry);
        // The location goes into the fourth ADR component, with the first three left empty. A null
        // lookup result adds no ADR line.
        if (location != null)
            vcfStringBuilder.append("ADR:;;;" + location + "\r\n");
        Contact contact       = application.lookupContactCachePref(callsListEntry.getBoxId(), extendedNumber);
        if (contact != null && contact.getThumbnail() != null) {
            final ByteArrayOutputStream o = new ByteArrayOutputStream();
            contact.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, o);
            vcfStringBuilder.append("PHOTO;TYPE=JPEG;ENCODING=b:" + Base64.encodeToString(o.toByteArray(), false) + "\r\n");
        }
        vcfStringBuilder.append("END:VCARD\r\n");
        Log.d("CallsList.shareContact: vcf = " + vcfStringBuilder);
        try {
            String filename    = (Tools.isNotEmpty(callsListEntry.getName()) ? callsListEntry.getName() : callsListEntry.getExtendedPhonenumber(countryCode, areaCode)) + ".vcf";
            // Every character except ASCII letters, digits, '.' and '-' becomes '_'. For example,
            // "Dr. Office.vcf" becomes "Dr._Office.vcf", and "+49301234.vcf" becomes
            // "_49301234.vcf".
            filename           = filename.replaceAll("[^a-zA-Z0-9.-]", "_");
            File file          = Tools.writeStringToSD(context, filename, vcfStringBuilder.toString(), false);
            Uri uri            = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
            Log.d("CallsList.shareContact: file = " + file + ", uri = " + uri);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/x-vcard");
            if (Tools.isNotEmpty(callsListEntry.getName()))
                intent.putExtra(Intent.EXTRA_SUBJECT, callsListEntry.getName());
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent viewIntent = Intent.createChooser(intent, getString(R.string.shareContact));
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY))
                context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(viewIntent);
        }
        catch (Exception e) {
            Log.w("CallsList.shareContact", e);
            Tools.dialogInfo(context, R.string.shareContact, e.getMessage());
        }
    }

    @Override
    protected void updateAlphabeticScrollbar() {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning true consumes the long press, so no normal item click follows it.
        onActionClick(view.findViewById(R.id.imagePhoto));
        return true;
    }

}
