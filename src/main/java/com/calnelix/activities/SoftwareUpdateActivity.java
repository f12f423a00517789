/*
 * An empty AppActivity subclass with no behaviour of its own.
 */
package com.calnelix.activities;

import com.cymeria.mydolphin.activities.AppActivity;

public class SoftwareUpdateActivity extends AppActivity {}
