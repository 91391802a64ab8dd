/*
 * Declares the checks message content must pass: a size check given the current size and the
 * proposed increase, and one type check per media kind. Each check signals refusal by throwing
 * ContentRestrictionException.
 */
package com.caltelix.msg.model;

import android.content.ContentResolver;

import com.caltelix.msg.ContentRestrictionException;

/**
 * The Content restriction interface
 */
public interface ContentRestriction {
    public void checkMessageSize(int currentSize, int increaseSize, ContentResolver resolver)
            throws ContentRestrictionException;

    public void checkImageContentType(String contentType)
            throws ContentRestrictionException;

    public void checkVideoContentType(String contentType)
            throws ContentRestrictionException;

    public void checkAudioContentType(String contentType)
            throws ContentRestrictionException;
}
