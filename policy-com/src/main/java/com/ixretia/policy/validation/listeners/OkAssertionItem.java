/*
 * Adds nothing to AssertionItem; the subtype only marks items kept in the ok list.
 */
package com.ixretia.policy.validation.listeners;

public class OkAssertionItem extends AssertionItem {

}
