package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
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

    private static void tap(GridView grid, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG w=" + grid.getWidth() + " h=" + grid.getHeight() + " n=" + grid.getAdapter().getCount() + " att=" + grid.isAttachedToWindow() + " p=" + grid.getParent() + " pw=" + ((View) grid.getParent()).getWidth() + " root=" + grid.getRootView().getWidth() + " lr=" + grid.isLayoutRequested());
        grid.performItemClick(grid.getChildAt(position), position,
                grid.getItemIdAtPosition(position));
    }

    /** The thread's panel puts a tapped smiley, then a tapped stored phrase, into the box. */
    @Test
    public void smileyAndPhraseLandInTheComposeBox() throws Exception {
        Context context = ComposeTests.setUp();
        ContentValues phrase = new ContentValues();
        phrase.put("content", "on my way");
        phrase.put("hit_times", 100);
        context.getContentResolver().insert(Phrase.CONTENT_URI, phrase);

        MessageUtils.editSms(context, "5550001", null);
        org.robolectric.android.controller.ActivityController<ComposerActivity> ctl = Robolectric.buildActivity(ComposerActivity.class,
                ComposeTests.nextStarted()).create();
        TabHost p0 = (TabHost) ctl.get().findViewById(R.id.tabhost);
        java.lang.reflect.Field fs = TabHost.class.getDeclaredField("mTabSpecs"); fs.setAccessible(true);
        System.out.println("DBGspecs " + fs.get(p0) + " tw=" + p0.getTabWidget() + " twp=" + p0.getTabWidget().getParent() + " tcv=" + p0.getTabContentView() + " p0c=" + p0.getChildCount() + " inner=" + ((ViewGroup) p0.getChildAt(0)).getChildCount()+ " fv=" + p0.findViewById(android.R.id.tabs));
        for (int k = 0; k < p0.getChildCount(); k++) System.out.println("DBGchild " + p0.getChildAt(k) + " " + (p0.getChildAt(k) instanceof ViewGroup ? ((ViewGroup) p0.getChildAt(k)).getChildCount() : -1));
        System.out.println("DBGcls " + p0.getClass() + " cur=" + p0.getCurrentTab() + " tag=" + p0.getCurrentTabTag());
        System.out.println("DBGc tc=" + p0.getTabContentView().getChildCount() + " tabs=" + p0.getTabWidget().getTabCount());
        ctl.start();
        System.out.println("DBGs tc=" + p0.getTabContentView().getChildCount() + " tabs=" + p0.getTabWidget().getTabCount());
        ctl.postCreate(null).resume();
        System.out.println("DBGr tc=" + p0.getTabContentView().getChildCount() + " tabs=" + p0.getTabWidget().getTabCount());
        ctl.visible();
        System.out.println("DBGv tc=" + p0.getTabContentView().getChildCount() + " tabs=" + p0.getTabWidget().getTabCount());
        ComposerActivity composer = ctl.get();
        TabHost panel = (TabHost) composer.findViewById(R.id.tabhost);
        assertEquals(View.GONE, panel.getVisibility());
        System.out.println("DBG0 tc=" + panel.getTabContentView().getChildCount() + " cur=" + panel.getCurrentTab() + " tabs=" + panel.getTabWidget().getTabCount());
        composer.findViewById(R.id.showtab).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        System.out.println("DBG panel att=" + panel.isAttachedToWindow() + " w=" + panel.getWidth() + " cur=" + panel.getCurrentView() + " curp=" + panel.getCurrentView().getParent() + " tc=" + panel.getTabContentView().getChildCount());
        for (View v = panel.getCurrentView().findViewById(R.id.scroll); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) System.out.println("DBG up " + v);
        ViewGroup smileyPages = (ViewGroup) panel.getCurrentView().findViewById(R.id.scroll);
        tap((GridView) smileyPages.getChildAt(0), 0);
        EditText box = (EditText) composer.findViewById(R.id.text_editor);
        String smiley = context.getResources().getStringArray(R.array.default_smiley_texts)[0];
        assertEquals(smiley, box.getText().toString());

        panel.getTabWidget().getChildTabViewAt(1).performClick();
        tap((GridView) panel.getCurrentView(), 0);
        assertEquals(smiley + "on my way", box.getText().toString());
    }
}
