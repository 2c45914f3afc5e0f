/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.common.impl.AddStyleSheetImpl.
 */
package org.wsi.test.common.impl;

import org.wsi.test.common.AddStyleSheet;

/**
 * Empty style sheet reference.
 */
public class AddStyleSheetImpl implements AddStyleSheet {
}
