/*
 * Robolectric test that builds MainActivity through its full lifecycle on an empty database and
 * checks that a first start shows the "Sales CRM" title and the empty-list message.
 */
package zalnono.salescrmpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startsAndShowsTheActivityList()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sales CRM", activity.getTitle().toString());
        TextView empty = activity.findViewById(R.id.empty_text);
        // isShown is true only when the view and all of its ancestors are visible, so this proves
        // the empty message is really on screen and not just present in the layout.
        assertTrue(empty.isShown());
        assertEquals("No activities yet", empty.getText().toString());
    }
}
