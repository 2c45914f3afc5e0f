package com.ixretia.policy.validation.listeners;

import java.util.List;

/**
 * Gives access to the passed and error assertion items collected by a listener.
 */
public interface ValidatedAssertionItems {

    /** Returns list of OkAssertionItem instances.
     * @return List of OkAssertionItem instances.
     */
    public List<OkAssertionItem> getOkAssertionItems();

    /** Returns list of ErrorAssertionItem instances.
     * @return List of ErrorAssertionItem instances.
     */
    public List<ErrorAssertionItem> getErrorAssertionItems();

}
