/*
 * Saves one course record with Parcours.saveall, reads it back with loadall and checks that the
 * code, size and creation date survive, while Launch stays null.
 */
package com.brirolio.maplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.brirolio.misclib.Misc;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParcoursTest {

    @Test
    public void storedCoursesComeBackFromRsPrf() throws Exception {
        // Misc is set up from a built activity before anything is saved or loaded.
        Misc.init(Robolectric.buildActivity(Activity.class).setup().get());
        JSONObject rec = new JSONObject().put("Code", "TOUR1").put("Prop", "Club").put("Name", "Tour")
                .put("Lien", "https://www.trailcodes.example/tour.zip").put("Desc", "#Club#Le tour")
                .put("Desclong", "Long").put("Size", 12).put("Date", "2026-06-01");
        ArrayList<Parcours> list = new ArrayList<>();
        list.add(new Parcours(rec));
        // loadall builds new Parcours objects, so the checks compare fields, not identity.
        Parcours.saveall(list);

        ArrayList<Parcours> back = Parcours.loadall();
        assertEquals(1, back.size());
        assertEquals("TOUR1", back.get(0).code);
        assertEquals(12, back.get(0).size);
        // Format 2 of datetostr is expected to give back the record's Date text exactly, so the
        // date survives being parsed and formatted again.
        assertEquals("2026-06-01", Misc.datetostr(back.get(0).creation, 2));
        assertNull(back.get(0).Launch);
    }
}
