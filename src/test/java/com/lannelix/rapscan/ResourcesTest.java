/*
 * Checks that every R id resolves to the resource it names, and that each listed activity builds
 * with a non-empty content view.
 */
package com.lannelix.rapscan;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyIdOfRResolvesToItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each nested R class, such as layout, id or string, must hold only ids whose resource
        // type name equals the class name.
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                int id = f.getInt(null);
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                // Resource entry names may contain dots, which become underscores in R field
                // names, so the entry name is compared after that swap.
                assertEquals(f.getName(), res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }

    @Test
    public void everyActivityOpensWithItsLayout() throws Exception {
        // Camera permission is granted first so that the screens which open the camera get through
        // setup.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Class<?>[] screens = {MainActivity.class, ScanActivity.class, SheetActivity.class, LabelActivity.class,
                IdActivity.class, PlateActivity.class, ReceiptActivity.class, InvoiceActivity.class,
                CardActivity.class, LabelEditActivity.class, CardsActivity.class, LabelFormatsActivity.class,
                SettingsActivity.class, LearnedReceiptsActivity.class};
        for (Class<?> c : screens) {
            @SuppressWarnings("unchecked") Class<Activity> screen = (Class<Activity>) c;
            Activity a = Robolectric.buildActivity(screen,
                    new Intent(RuntimeEnvironment.getApplication(), c).putExtra("format", "mrz")).setup().get();
            ViewGroup content = a.findViewById(android.R.id.content);
            assertTrue(c.getSimpleName(), content.getChildCount() > 0);
        }
    }
}
