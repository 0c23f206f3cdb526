package de.galdeto.boxtogo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.galdeto.boxtogo.JobTestBase;

import static org.robolectric.Shadows.shadowOf;

/** The launcher's part for the widget tests: places widgets, opens their configuration, taps them. */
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

    /** Taps the configuration row whose name is given and picks the item of the dialog it opens. */
    protected void choose(ConfigureActivity activity, String row, String item) {
        android.widget.ListView list = activity.findViewById(de.galdeto.boxtogo.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).get(0).equals(row)) {
                list.performItemClick(null, i, 0);
                break;
            }
        }
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        java.util.List<CharSequence> items = java.util.Arrays.asList(shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(items.indexOf(item));
    }

    /** The drawable resource an image view of the widget shows. */
    protected static int drawable(View view) {
        android.graphics.drawable.Drawable drawable = view instanceof android.widget.ImageView ? ((android.widget.ImageView) view).getDrawable() : view.getBackground();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** The visible texts of a view tree that needs no window (a widget, a list row). */
    protected static java.util.List<String> texts(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The row factory the launcher gets from the widget's list service, loaded. */
    protected android.widget.RemoteViewsService.RemoteViewsFactory factory(Class<? extends android.widget.RemoteViewsService> service, int widgetId, int boxId) {
        Intent intent = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("boxid", boxId);
        android.widget.RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** The rows' texts as the launcher shows them. */
    protected java.util.List<String> rows(android.widget.RemoteViewsService.RemoteViewsFactory factory) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(String.join(" | ", texts(factory.getViewAt(i).apply(app, null))));
        }
        return rows;
    }

    /** Shows the factory's row in the widget's list, as the launcher's list adapter does, and taps it. */
    protected void tapRow(int widgetId, android.widget.RemoteViewsService.RemoteViewsFactory factory, int position) {
        android.widget.ListView list = widgetView(widgetId).findViewById(de.galdeto.boxtogo.R.id.listView);
        android.widget.RemoteViews views = factory.getViewAt(position);
        views.addFlags(android.widget.RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = views.apply(app, list);
        list.setAdapter(new android.widget.BaseAdapter() {
            public int getCount() { return 1; }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convert, android.view.ViewGroup parent) { return row; }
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

    /** The view the launcher shows for the widget. */
    protected View widgetView(int widgetId) {
        return launcher().getViewFor(widgetId);
    }
}
