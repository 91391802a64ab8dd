package com.caltelix.msg.ui;

/**
 * A view that shows one slide of an MMS (text, image, video, audio); it is a ViewInterface.
 */
public interface SlideViewInterface extends ViewInterface {
}
