/*
 * Checks the label table through the ContentResolver. The four system labels (type 1) are present
 * after setup. A user label (type 2) can be inserted with the next free user id, looked up by name
 * and renamed. Deleting the whole table then removes only the user row.
 */
package com.caltelix.msg.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.util.LabelUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LabelProviderTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = ProviderTests.setUp();
    }

    @Test
    public void userLabelsAreAddedRenamedAndDeletedBesideTheSystemOnes() {
        ContentResolver resolver = mContext.getContentResolver();
        String[] columns = { "_id", "name", "type" };
        assertEquals("_id=1 name=inbox type=1 \n_id=2 name=outbox type=1 \n"
                + "_id=3 name=sent_box type=1 \n_id=4 name=draft_box type=1 \n",
                ProviderTests.dump(Label.CONTENT_URI, columns, null));

        ContentValues values = new ContentValues();
        // With no user labels yet, getMaxUserLabelId returns 32, so the new label gets 33; the
        // lookups by id below rely on that.
        values.put("_id", Label.getMaxUserLabelId(mContext) + 1);
        values.put("name", "work");
        values.put("type", 2);
        resolver.insert(Label.CONTENT_URI, values);
        // The name is read in the backup's box form, as the restore passes it.
        assertEquals(33, Label.getLabelIdByName(mContext, LabelUtils.getSpecialLabel("work", 1)));

        values.clear();
        values.put("name", "office");
        // The id is given both in the uri and in the where clause.
        resolver.update(ContentUris.withAppendedId(Label.CONTENT_URI, 33), values, "_id=33", null);
        assertEquals("office", Label.getLabelNameById(mContext, 33));

        // Deleting the whole table spares the system labels.
        assertEquals(1, resolver.delete(Label.CONTENT_URI, null, null));
        // The dump of the four remaining system rows ends with a newline; split drops the trailing
        // empty piece and gives exactly 4.
        assertEquals(4, ProviderTests.dump(Label.CONTENT_URI, columns, null).split("\n").length);
    }
}
