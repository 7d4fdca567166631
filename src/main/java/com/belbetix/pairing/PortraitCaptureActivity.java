/*
 * Barcode capture screen that inherits all behaviour from CaptureActivity.
 */
package com.belbetix.pairing;

import com.journeyapps.barcodescanner.CaptureActivity;

public class PortraitCaptureActivity extends CaptureActivity {}
