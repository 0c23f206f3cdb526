package de.galdeto.boxtogo.widget;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WidgetSwitchTest extends WidgetTestBase {

    @Test
    public void diversionWidget() throws Exception {
        Main main = startMain();
        Main.startService(app, new Intent(app, ConnectionService.class).putExtra("action", "diversion").putExtra("boxid", 0));
        assertTrue(runUntil(() -> MiscDatabase.getInstance().queryDiversion(app.getContentResolver(), 0).size() > 0));
        System.out.println("DIVERSIONS " + MiscDatabase.getInstance().queryDiversion(app.getContentResolver(), 0).getNameList());

        int id = placeWidget(WidgetProvider.class, R.layout.widget);
        ActivityController<ConfigureActivity> controller = configure(id);
        ConfigureActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("ROW " + i + " " + texts(list.getAdapter().getView(i, null, list)));
        }
        activity.findViewById(R.id.buttonOk).performClick();
        runUntil(() -> false);
        View view = widgetView(id);
        System.out.println("WIDGET " + texts(view));
        System.out.println("ENTRY " + MiscDatabase.getInstance().queryWidget(app.getContentResolver(), id));
        view.findViewById(R.id.imageButton).performClick();
        runUntil(() -> false);
        System.out.println("REQUESTS " + router.requests());
        System.out.println("WIDGET " + texts(widgetView(id)));
    }
}
