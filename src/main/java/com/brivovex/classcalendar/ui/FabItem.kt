/*
 * One menu entry: an icon string, a label and the action run when tapped.
 */
package com.brivovex.classcalendar.ui

class FabItem(val icon: String, val text: String, val run: () -> Unit)
