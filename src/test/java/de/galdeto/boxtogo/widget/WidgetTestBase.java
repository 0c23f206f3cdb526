package de.galdeto.boxtogo.widget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.galdeto.boxtogo.JobTestBase;
import de.galdeto.boxtogo.R;

import static org.robolectric.Shadows.shadowOf;

/** The launcher's part for the widget tests: places widgets, opens their configuration, shows and taps them. */
public abstract class WidgetTestBase extends JobTestBase {

    protected ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** A widget id created through the manager, bound to the provider as the launcher binds it. */
    protected int placeWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = launcher().createWidget(provider, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        launcher().putWidgetInfo(id, info);
        return id;
    }

    /** The configuration activity the launcher starts for a new widget. */
    protected ActivityController<ConfigureActivity> configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(ConfigureActivity.class, intent).setup();
    }

    /** Taps the configuration row of that name and picks the item of the dialog it opens. */
    protected void choose(ConfigureActivity activity, String row, String item) {
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).get(0).equals(row)) {
                list.performItemClick(null, i, 0);
                break;
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
    }

    /** The view the launcher shows for the widget. */
    protected View widgetView(int widgetId) {
        return launcher().getViewFor(widgetId);
    }

    /** The drawable resource an image view (else the background of a view) shows. */
    protected static int drawable(View view) {
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** The visible texts of a view tree that needs no window (a widget, a list row). */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The row factory the launcher gets from the widget's list service, loaded. */
    protected RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int widgetId, int boxId) {
        Intent intent = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("boxid", boxId);
        RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** The rows' visible texts. */
    protected List<String> rows(RemoteViewsFactory factory) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(String.join(" | ", texts(factory.getViewAt(i).apply(app, null))));
        }
        return rows;
    }

    /**
     * Shows the factory's row in the widget's list and taps it, as the launcher's list adapter does:
     * the row is marked as a collection item, so its fill-in intent completes the list's template.
     */
    protected void tapRow(int widgetId, RemoteViewsFactory factory, int position) {
        ListView list = widgetView(widgetId).findViewById(R.id.listView);
        RemoteViews views = factory.getViewAt(position);
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = views.apply(app, list);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return 1;
            }

            public Object getItem(int i) {
                return null;
            }

            public long getItemId(int i) {
                return i;
            }

            public View getView(int i, View convertView, ViewGroup parent) {
                return row;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    /** Lets the app run until it starts the activity (others it starts meanwhile are passed over); its intent or null. */
    protected Intent started(Class<?> activity) throws Exception {
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                found[0] = next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
