/*
 * Checks the compose screen's attachment panel. The panel starts hidden and the showtab button
 * shows it. A tap on the first smiley of the first tab's first page writes that smiley's text into
 * the compose box, and a tap on the first item of the second tab appends the stored phrase after
 * it.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.provider.Phrase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class AttachmentPanelTest {

    /**
     * Robolectric's TabHost shadow builds each tab's content but lays none of it out, so an item
     * is tapped on the view its adapter makes.
     */
    private static void tap(GridView grid, int position) {
        // The view passed is made fresh by the adapter for that position, since the grid holds no
        // laid-out child to pass.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position,
                grid.getItemIdAtPosition(position));
    }

    /** The thread's panel puts a tapped smiley, then a tapped stored phrase, into the box. */
    @Test
    public void smileyAndPhraseLandInTheComposeBox() throws Exception {
        Context context = ComposeTests.setUp();
        ContentValues phrase = new ContentValues();
        phrase.put("content", "on my way");
        // The only phrase inserted, so it is the item the later tap at position 0 expects.
        phrase.put("hit_times", 100);
        context.getContentResolver().insert(Phrase.CONTENT_URI, phrase);

        // Opens a new message to this number with no text; nextStarted picks up the intent that
        // this starts, so the activity can be built from it.
        MessageUtils.editSms(context, "5550001", null);
        ComposerActivity composer = Robolectric.buildActivity(ComposerActivity.class,
                ComposeTests.nextStarted()).setup().get();
        TabHost panel = (TabHost) composer.findViewById(R.id.tabhost);
        assertEquals(View.GONE, panel.getVisibility());
        composer.findViewById(R.id.showtab).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The first tab's content keeps one grid per page inside the scroll view; child 0 is the
        // first page.
        ViewGroup smileyPages = (ViewGroup) panel.getCurrentView().findViewById(R.id.scroll);
        tap((GridView) smileyPages.getChildAt(0), 0);
        EditText box = (EditText) composer.findViewById(R.id.text_editor);
        String smiley = context.getResources().getStringArray(R.array.default_smiley_texts)[0];
        assertEquals(smiley, box.getText().toString());

        panel.setCurrentTab(1);
        tap((GridView) panel.getCurrentView(), 0);
        // The phrase is appended after the smiley and does not replace it.
        assertEquals(smiley + "on my way", box.getText().toString());
    }
}
