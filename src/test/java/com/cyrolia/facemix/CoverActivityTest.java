/*
 * Robolectric tests that walk the four-page cover with its Next button. After each click they
 * check the shown page fragment, which dot is selected and the button label. Finishing from the
 * last page stores the VIEW_INTRO_KEY preference, unless the cover was started with
 * FROM_INFOR_EXTRA set.
 */
package com.cyrolia.facemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrolia.facemix.core.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The four-page cover: Next steps the pages and dots, OK on the last page closes it. */
@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

    /**
     * Both arrays are in page order, so index i of each belongs to page i.
     */
    private static final int[] DOTS = {R.id.cover_iv_pg1, R.id.cover_iv_pg2, R.id.cover_iv_pg3, R.id.cover_iv_pg4};
    private static final int[] PAGES = {R.string.cover_page1, R.string.cover_page2, R.string.cover_page3, R.string.cover_page4};

    @Before
    public void setUp() {
        Fixtures.resetStatics();
    }

    private static Intent coverIntent() {
        return new Intent().setClassName(Fixtures.app(), CoverActivity.class.getName());
    }

    /** The page shown, its dot selected and the others not, and the button's label. */
    private static void assertPage(CoverActivity cover, int page, String label) {
        Fixtures.idle(10);
        // A pager adapter marks only its current fragment menu-visible. The page text is read from
        // the first child of that fragment's root view.
        String shown = null;
        for (Fragment f : cover.getSupportFragmentManager().getFragments()) {
            if (f.isMenuVisible()) {
                shown = ((TextView) ((ViewGroup) f.getView()).getChildAt(0)).getText().toString();
            }
        }
        assertEquals(cover.getString(PAGES[page]), shown);
        for (int i = 0; i < DOTS.length; i++) {
            View dot = cover.findViewById(DOTS[i]);
            int expected = i == page ? R.drawable.shape_circle_cover_s : R.drawable.shape_circle_cover_d;
            // Backgrounds are compared through constant states, since each getDrawable call
            // returns a new drawable instance.
            assertEquals("dot " + i + " on page " + page,
                    cover.getDrawable(expected).getConstantState(), dot.getBackground().getConstantState());
        }
        assertEquals(label, ((TextView) cover.findViewById(R.id.cover_tv_next)).getText().toString());
    }

    @Test
    public void nextStepsThePagesAndOkSavesViewIntro() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the first check.
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, coverIntent()).setup().get();
        View next = cover.findViewById(R.id.cover_tv_next);
        assertPage(cover, 0, "Next");
        next.performClick();
        assertPage(cover, 1, "Next");
        next.performClick();
        assertPage(cover, 2, "Next");
        next.performClick();
        assertPage(cover, 3, "OK");
        // Reaching the last page only relabels the button; the activity finishes on the following
        // click.
        assertFalse(cover.isFinishing());

        next.performClick();
        assertTrue(cover.isFinishing());
        // On a normal run, pressing OK stores VIEW_INTRO_KEY as true.
        assertTrue(new AppPrefs(Fixtures.app()).getBoolean(AppPrefs.VIEW_INTRO_KEY));
    }

    @Test
    public void openedFromInfoFinishesWithoutSaving() {
        // With FROM_INFOR_EXTRA set, the same four clicks close the cover but leave the flag
        // unset.
        Intent intent = coverIntent().putExtra(CoverActivity.FROM_INFOR_EXTRA, true);
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
        View next = cover.findViewById(R.id.cover_tv_next);
        // Three clicks reach the last page.
        for (int i = 0; i < 3; i++) {
            next.performClick();
        }
        assertFalse(cover.isFinishing());
        next.performClick();
        assertTrue(cover.isFinishing());
        assertFalse(new AppPrefs(Fixtures.app()).getBoolean(AppPrefs.VIEW_INTRO_KEY));
    }
}
