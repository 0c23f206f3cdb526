/*
 * Reuses the entire calls-list widget behavior unchanged under its own provider class.
 */
package de.galdeto.boxtogo.widget;

public class WidgetProviderCallslist4x2 extends WidgetProviderCallslist {
}
