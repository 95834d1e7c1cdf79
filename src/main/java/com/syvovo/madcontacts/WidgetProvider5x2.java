/*
 * A widget size that reuses all behaviour from WidgetProvider4x1.
 */
package com.syvovo.madcontacts;

public class WidgetProvider5x2 extends WidgetProvider4x1 {
}
