package com.caltelix.msg.model;

/**
 * The interface that observer of Model should implement.
 * It provides the method to notify the Model is changed.
 */
public interface IModelChangedObserver {
    /**
     * Notifies the observer that the model has been changed.
     * @param model   The model that has been changed.
     * @param dataChanged  The boolean value that indicates the change is on the data or not.
     */
    public void onModelChanged(Model model, boolean dataChanged);
}
