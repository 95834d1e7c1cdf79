package com.syvovo.madcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class WidgetTest extends AppTest {

    @Test
    public void configuringEverySizeDrawsIt() throws Exception {
        withContacts();
        for (Class<? extends WidgetProvider4x1> size : new Class[] {WidgetProvider4x1.class, WidgetProvider4x2.class, WidgetProvider4x3.class,
                WidgetProvider4x4.class, WidgetProvider5x2.class, WidgetProvider5x5.class, WidgetProviderResizable.class}) {
            int widgetId = addWidget(size);
            View view = shadowOf(widgets()).getViewFor(widgetId);
            assertTrue(size.getSimpleName(), view.findViewById(R.id.contactlist) != null);
        }
    }
}
