package com.caltelix.msg.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The recipients of a message or thread, in order.
 */
public class ContactList extends ArrayList<Contact> {
    private static final long serialVersionUID = 1L;

    private static final Uri CANONICAL_ADDRESSES_URI =
            Uri.parse("content://mms-sms/canonical-addresses");

    public static ContactList getByNumbers(List<String> numbers, boolean canBlock) {
        // The cast picks the Collection overload, with replaceNumber false.
        return getByNumbers((Collection<String>) numbers, canBlock, false);
    }

    /**
     * replaceNumber is kept for the callers' form: a contact always keeps the number it was asked
     * for.
     */
    public static ContactList getByNumbers(Collection<String> numbers, boolean canBlock,
            boolean replaceNumber) {
        ContactList list = new ContactList();
        if (numbers != null) {
            for (String number : numbers) {
                // Null and empty numbers are dropped. A number given twice appears twice, as the
                // same cached Contact.
                if (!TextUtils.isEmpty(number)) {
                    list.add(Contact.get(number, canBlock));
                }
            }
        }
        return list;
    }

    /** Numbers separated by ';' (or ','), as serialize() writes them. */
    public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock,
            boolean replaceNumber) {
        ArrayList<String> numbers = new ArrayList<String>();
        if (semiSepNumbers != null) {
            // E.g. "123; 456,,789" gives "123", "456", "" and "789"; the empty one is dropped,
            // leaving three contacts. A number containing ';' or ',' does not survive serialize()
            // followed by this.
            for (String number : semiSepNumbers.split("[;,]")) {
                numbers.add(number.trim());
            }
        }
        return getByNumbers(numbers, canBlock, replaceNumber);
    }

    /** The contacts already cached; the others show only their number and are not looked up. */
    public static ContactList getByNumbersFromCacheOnly(ArrayList<String> numbers) {
        ContactList list = new ContactList();
        if (numbers != null) {
            for (String number : numbers) {
                // Unlike getByNumbers, nothing is dropped, so the result has one contact per input
                // number, in order.
                list.add(Contact.getFromCache(number));
            }
        }
        return list;
    }

    /** The recipients of a phone thread: its recipient_ids, canonical address ids split by ' '. */
    public static ContactList getByIds(String recipientIds, boolean canBlock) {
        ArrayList<String> numbers = new ArrayList<String>();
        if (!TextUtils.isEmpty(recipientIds) && Contact.getContext() != null) {
            // E.g. " 12  34 " gives the ids "12" and "34", with one query per id. Ids without a
            // canonical address row are dropped, so the list can be shorter. Before Contact.init
            // the list is empty.
            for (String id : recipientIds.trim().split(" +")) {
                Cursor c = Contact.getContext().getContentResolver().query(CANONICAL_ADDRESSES_URI,
                        new String[] { "address" }, "_id = ?", new String[] { id }, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            numbers.add(c.getString(0));
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        }
        return getByNumbers(numbers, canBlock, false);
    }

    public String[] getNumbers() {
        String[] numbers = new String[size()];
        for (int i = 0; i < size(); i++) {
            numbers[i] = get(i).getNumber();
        }
        return numbers;
    }

    /** The numbers, separated by ';'. */
    public String serialize() {
        return TextUtils.join(";", getNumbers());
    }

    public String formatNames(String separator) {
        String[] names = new String[size()];
        for (int i = 0; i < size(); i++) {
            names[i] = get(i).getName();
        }
        return TextUtils.join(separator, names);
    }
}
