package lc.deck.deckdemo.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import lc.deck.deckdemo.DemoApplication;
import lc.deck.deckdemo.R;
import lc.deck.deckdemo.widget.MapView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithMapInfoPanelAndExit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof DemoApplication);
        assertTrue(activity.findViewById(R.id.map_view) instanceof MapView);
        assertNotNull(activity.findViewById(R.id.info));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_exit));
    }
}
