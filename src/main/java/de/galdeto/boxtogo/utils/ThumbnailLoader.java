/*
 * Looks up contacts for phone numbers on a background thread with its own message loop and sends
 * each name and thumbnail back to the caller's handler. The caller starts the thread, and run()
 * then creates the worker handler. addToQueue() packs each request into a message for that
 * handler; while the list scrolls, or before the handler exists, it retries on the caller's own
 * looper. Each reply carries the phone number, the contact name and the thumbnail bitmap.
 */
package de.galdeto.boxtogo.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.contact.Contact;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailLoader extends Thread {
    public interface OnScrollListener {
        boolean isScrolling();
    }

    private final Context context;
    private final Handler finishedHandler;
    /**
     * Holds the phone numbers already requested; entries are never removed, so a number is looked
     * up once unless a forced call comes in.
     */
    private final List<String> queued = new ArrayList<>();
    /**
     * Written by the loader thread in run() and read by the calling thread, hence volatile.
     */
    private volatile Handler handler;
    private OnScrollListener onScrollListener;


    /**
     * @param finishedHandler - Handler to return, when thumbnail(name) has been loaded
     */
    public ThumbnailLoader(Context context, Handler finishedHandler) {
        this.context = context;
        this.finishedHandler = finishedHandler;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public void addToQueue(final int boxId, final String phonenumber, String countryCode, String areacode, int type, boolean force) {
        // A forced call skips the duplicate check and does not add the number a second time.
        if (!queued.contains(phonenumber) || force) {
            if (!force) {
                queued.add(phonenumber);
            }
            // While the list scrolls, or until run() has created the handler, the request is
            // retried every 10 ms with force set, so its own queued entry does not block it.
            if (((onScrollListener != null) && onScrollListener.isScrolling()) || (handler == null)) {
                // Created without a looper argument, this handler posts the retry back to the
                // thread that called addToQueue, so that thread must have a looper.
                android.os.Handler forceHandler = new android.os.Handler();
                forceHandler.postDelayed(
                        () -> addToQueue(boxId, phonenumber, countryCode, areacode, type, true),
                        10);
            } else if (handler != null) {
                Bundle data = new Bundle();
                data.putInt("boxid", boxId);
                data.putString("phonenumber", phonenumber);

                data.putString("countrycode", countryCode);
                data.putString("areacode", areacode);
                data.putInt("type", type);

                Message msg = new Message();
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }

    public void run() {
        Looper.prepare();

        // Bound to the looper that Looper.prepare() just created on this thread, so lookups run
        // off the calling thread, one message at a time.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                int boxId = msg.getData().getInt("boxid");
                String phonenumber = msg.getData().getString("phonenumber");
                String name = msg.getData().getString("name");
                String countrycode = msg.getData().getString("countrycode");
                String areacode = msg.getData().getString("areacode");
                int type = msg.getData().getInt("type");

                Log.d("EntryListAdapter.ThumbnailLoader: phonenumber = " + phonenumber + ", name = " + name + ", countryCode = " + countrycode + ", areaCode = " + areacode + ", type = " + type);

                Contact contact = CallsList.cachePhonebookAndContaktLookup(context, boxId, phonenumber, countrycode, areacode);

                Message msgReply = new Message();
                Bundle data = new Bundle();
                msgReply.setData(data);
                data.putString("phonenumber", phonenumber);
                data.putString("name", contact.getName());
                data.putParcelable("bitmap", contact.getThumbnail());
                finishedHandler.sendMessage(msgReply);
            }
        };

        // Blocks here, dispatching queued requests to the handler until the looper is quit.
        Looper.loop();
    }

}
